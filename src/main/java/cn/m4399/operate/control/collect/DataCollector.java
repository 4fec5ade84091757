/*
 * Runs two periodic background jobs, a heartbeat task and a game state watcher, each on its own
 * single-thread scheduler, and feeds screen-off and unlock broadcasts into the watcher. start
 * reads both intervals in seconds from the config, schedules each job to run at once and then at a
 * fixed rate, and registers the receiver. destroy undoes all of this. The receiver only records
 * the latest screen event on the watcher, which acts on it at its next tick.
 */
package cn.m4399.operate.control.collect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.m4399.recharge.utils.common.FtnnLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DataCollector {
	
	ScheduledExecutorService heartbeatExecutor, gameWatcherExecutor;
	HeartbeatTask heartbeatTask;
	private GameStateBroadcastReceiver receiver;
	GameStateWatcher gameStateWatcher;
	protected Context context;
	
	public DataCollector(Context context) {
		this.context = context;
		gameStateWatcher = new GameStateWatcher(this.context);
		heartbeatTask = new HeartbeatTask(this.context);
	}
	
	/**
	 * Start deploying the timed tasks(1.Game state watcher and 2.Send heartbeat packet) with the intervals from the config.
	 */
	public void start(JSONObject config) {
		// A missing key falls back to 20 seconds for the heartbeat and to the watcher's static
		// default for the state check.
		final int hbInterval = config.optInt("heartbeat_time_interval", 20);
		final int scInterval = config.optInt("gamewatcher_time_interval", GameStateWatcher.defaultInterval);
		FtnnLog.v("DataCollector", "hbInterval : " + hbInterval + ", scInterval: " + scInterval);
		gameWatcherExecutor	= Executors.newScheduledThreadPool(1);
		heartbeatExecutor = Executors.newScheduledThreadPool(1);
		heartbeatExecutor.scheduleAtFixedRate(heartbeatTask, 0, hbInterval, TimeUnit.SECONDS);
		gameWatcherExecutor.scheduleAtFixedRate(gameStateWatcher, 0, scInterval, TimeUnit.SECONDS);
		
		registerScreenReceiver(); // Monitor the screen status: off/unlock.
	}
	
	public void destroy() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException, which
		// is logged and ignored. The finally block still clears the reference and shuts down any
		// executors that exist, so destroy can run twice or before start.
		try {
			if (receiver != null) {
				context.getApplicationContext().unregisterReceiver(receiver);
			}
		} catch(IllegalArgumentException e) {
			FtnnLog.v("DataCollector", "This broadcaster already unregisted.");
		} finally {
			receiver = null;
			if (heartbeatExecutor != null) {
				heartbeatExecutor.shutdown();
			}
			if (gameWatcherExecutor != null) {
				gameWatcherExecutor.shutdown();
			}
		}
	}
	
	public class GameStateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionString = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(actionString)) {
				gameStateWatcher.setLastEvent("SCREEN_OFF");
				FtnnLog.v("DataCollector", "Screen off...");
			} else if (Intent.ACTION_USER_PRESENT.equals(actionString)) {
				gameStateWatcher.setLastEvent("SCREEN_UNLOCK");
				FtnnLog.v("DataCollector", "Unlock keyguard...");
			}
		}
	}
	
	private void registerScreenReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		receiver = new GameStateBroadcastReceiver();
		// Registered on the application context so that destroy unregisters it through that same
		// context.
		context.getApplicationContext().registerReceiver(receiver, filter);
	}
}
