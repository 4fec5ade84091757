/*
 * Sends one heartbeat per run, blocking the running thread, and discards the answer.
 */
package cn.m4399.operate.control.collect;

import android.content.Context;

import cn.m4399.operate.core.OperateRuntime;

/**
 * Posts the last reported game state and the device info.
 */
public class HeartbeatTask implements Runnable {
	/**
	 * Package-visible and volatile, so a write from another thread is seen by the next run.
	 */
	static volatile String lastEvent;

	public HeartbeatTask(Context context) {
	}

	@Override
	public void run() {
		OperateRuntime runtime = OperateRuntime.instance();
		runtime.post("https://stats.example/openapi/heartbeat.html", "action", lastEvent, "device", runtime.getDeviceInfo());
	}
}
