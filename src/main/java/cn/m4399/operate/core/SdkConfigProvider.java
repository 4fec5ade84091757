/*
 * Fetches the SDK config on a worker thread, sending the current channel and the device info, and
 * reports on the main looper. Any JSON body counts as success, whatever its code. Null, which
 * covers network errors and non-200 statuses, gives onFailure.
 */
package cn.m4399.operate.core;

import android.content.Context;

import org.json.JSONObject;

/**
 * Loads the SDK's config from the config server.
 */
public class SdkConfigProvider {
	public interface SdkConfigCallback {
		void onSuccess(JSONObject jsonBody);
		void onFailure();
	}

	public SdkConfigProvider(Context context) {
	}

	public void load(boolean preInit, final SdkConfigCallback callback) {
		OperateRuntime runtime = OperateRuntime.instance();
		runtime.post("https://config.example/openapi/config.html", new OperateRuntime.Callback() {

			@Override
			public void onAnswer(JSONObject body) {
				if (body == null) {
					callback.onFailure();
				} else {
					callback.onSuccess(body);
				}
			}
		}, "channel", runtime.getOperateModel().getChannel(), "device", runtime.getDeviceInfo());
	}
}
