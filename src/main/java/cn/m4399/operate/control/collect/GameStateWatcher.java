/*
 * Tracks whether the app is active or has resigned. Each change is posted to a stats endpoint as a
 * form-encoded action plus device info, and is also copied into HeartbeatTask.lastEvent. run is
 * called periodically, and screen events come in from other threads through an atomic slot that is
 * drained once per tick. lastEvent is static and starts at the launch marker, so the first tick
 * reports launch. After that, the importance of this package's process decides active or resigned,
 * and only a change is reported.
 */
package cn.m4399.operate.control.collect;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import cn.m4399.operate.core.OperateRuntime;
import cn.m4399.recharge.utils.common.FtnnLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GameStateWatcher implements Runnable{
	private Context mContext;
	private ActivityManager activityManager;
	/**
	 * Public and static, read by DataCollector when no interval is configured.
	 */
	public static int defaultInterval = 5;
	static String lastEvent = "APP_DID_FINISH_LAUNCHING";
	/**
	 * Written by setLastEvent from the broadcast thread and swapped to null in run, so each event
	 * is handled once. If several arrive between ticks, only the latest is seen.
	 */
	private static final AtomicReference<String> broadcastEvent = new AtomicReference<String>();
	/**
	 * While set, currentAppState reports resigned without reading the process list; an unlock
	 * event clears it.
	 */
	private boolean screenOff;
	
	public GameStateWatcher(Context context) {
		mContext = context;
		activityManager =(ActivityManager)(mContext.getSystemService(Context.ACTIVITY_SERVICE));
	}
	
	public void setLastEvent(String event) {
		broadcastEvent.set(event);
	}
	
	private final String currentAppState() {
		if (screenOff) { // Screen off
			return "APP_WILL_RESIGN_ACTIVE";
		}
		List<RunningAppProcessInfo> procs = activityManager.getRunningAppProcesses();
		// If no running process has this package name, importance stays 0, which matches none of
		// the listed constants, so the default branch returns resigned.
		int importance = 0;
		for (RunningAppProcessInfo info : procs) {
			if (info.processName.equals(mContext.getPackageName())) {
				importance = info.importance;
				break;
			}
		}
		switch(importance) {
			case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
			case RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
			case RunningAppProcessInfo.IMPORTANCE_VISIBLE: {
				return "APP_DID_BECOME_ACTIVE";
			}
			case RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
			case RunningAppProcessInfo.IMPORTANCE_EMPTY:
			case RunningAppProcessInfo.IMPORTANCE_SERVICE:
			default: {
				return "APP_WILL_RESIGN_ACTIVE";
			}
		}
	}

	@Override
	public void run() {
		String event = broadcastEvent.getAndSet(null);
		if (event != null) {
			lastEvent = event;
		}
		if (lastEvent.equals("APP_DID_FINISH_LAUNCHING")) {
			reportLaunch();
		} else if (lastEvent.equals("SCREEN_OFF")) {
			screenOff = true;
			reportScreenOff();
		} else if (lastEvent.equals("SCREEN_UNLOCK")) {
			screenOff = false;
			String currentStatus = currentAppState();
			// An unlock is reported only when the app is in front. Otherwise the state becomes
			// resigned without a report, and later ticks send something only once the app comes to
			// the front.
			if (currentStatus.equals("APP_DID_BECOME_ACTIVE")) {
				reportUnlock();
			} else {
				lastEvent = "APP_WILL_RESIGN_ACTIVE";
			}
		} else {
			String currentStatus = currentAppState();
			// Example: lastEvent APP_DID_BECOME_ACTIVE with the process now in the background
			// gives APP_WILL_RESIGN_ACTIVE. That differs, so it is reported once and stored, and
			// later ticks in the same state send nothing.
			if (!lastEvent.equals(currentStatus)) {
				reportEvent(currentStatus);
				lastEvent = currentStatus;
			}
		}
	}
	
	private void reportLaunch() {
		reportEvent("APP_DID_FINISH_LAUNCHING");
		// After the launch report the state is taken as active, so the next tick reports only if
		// the app is already in the background.
		lastEvent = "APP_DID_BECOME_ACTIVE";
	}
	
	private void reportScreenOff() {
		reportEvent("APP_WILL_RESIGN_ACTIVE");
		lastEvent = "APP_WILL_RESIGN_ACTIVE";
	}
	
	private void reportUnlock() {
		reportEvent("APP_DID_BECOME_ACTIVE");
		lastEvent = "APP_DID_BECOME_ACTIVE";
	}
	
	/**
	 * Passes the event on to the heartbeat task.
	 */
	private void storeEvent(String event) {
		HeartbeatTask.lastEvent = event;
	}
	
	/**
	 * Stores the event for the heartbeat first, then posts it synchronously on the calling
	 * scheduler thread. A new client is made for each call, and its connection manager is shut
	 * down in finally. Any failure is printed and swallowed.
	 */
	private void reportEvent(String event) {
		storeEvent(event);
		
		DefaultHttpClient client=new DefaultHttpClient();  
		HttpPost post = new HttpPost("https://stats.example/openapi/collect.html");
		try {
			List<NameValuePair> pair = new ArrayList<NameValuePair>();
			pair.add(new BasicNameValuePair("action", event));         // 多资源的键值对必须这样继续添加
			pair.add(new BasicNameValuePair("device", OperateRuntime.instance().getDeviceInfo()));    
			post.setEntity(new UrlEncodedFormEntity(pair, "UTF-8"));
			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode()==200) {
				// Callers update lastEvent only after this returns, so the log shows the previous
				// state and then the new one; the body is logged only for HTTP 200.
				FtnnLog.v("GameStateWatcher", lastEvent + "====>" + event + ": " + EntityUtils.toString(response.getEntity()) + " at " + System.currentTimeMillis());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally  {  
			client.getConnectionManager().shutdown();  
		}
	}

}
