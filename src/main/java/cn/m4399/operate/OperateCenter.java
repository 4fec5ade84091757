/*
 * Starts the SDK and stops its data collection. init stores the config, prepares resource lookup
 * and the runtime's preferences, then runs the initializer and forwards both of its answers to the
 * game's listener. On the config answer it first starts a DataCollector with that config. destroy
 * stops the collector, so it has an effect only after that answer.
 */
package cn.m4399.operate;

import android.content.Context;

import cn.m4399.operate.control.collect.DataCollector;
import cn.m4399.operate.control.initilize.OpeInitilizer;
import cn.m4399.operate.core.OperateRuntime;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.json.JSONObject;

/**
 * The SDK's entry: the game calls init once, and destroy when it ends.
 */
public class OperateCenter {
	private static final OperateCenter sInstance = new OperateCenter();
	private OperateCenterConfig mConfig;
	private DataCollector mDataCollector;

	public static OperateCenter getInstance() {
		return sInstance;
	}

	public OperateCenterConfig getConfig() {
		return mConfig;
	}

	public void init(final Context context, OperateCenterConfig config, final OpeInitilizer.OnSdkInitFinishedListener listener) {
		mConfig = config;
		// Both run before the initializer, because the runtime's settings read preferences that
		// only its init opens.
		FtnnRes.init(context);
		OperateRuntime.instance().init(context);
		new OpeInitilizer(context).initilize(new OpeInitilizer.OnSdkInitFinishedListener() {

			@Override
			public void onLoginStateInited(boolean autoLogined, User user) {
				listener.onLoginStateInited(autoLogined, user);
			}

			@Override
			public void onConfigInited(JSONObject jsonBody) {
				mDataCollector = new DataCollector(context);
				mDataCollector.start(jsonBody);
				listener.onConfigInited(jsonBody);
			}
		});
	}

	public void destroy() {
		// Null before the config answer and after destroy, so destroy does nothing then and can be
		// called repeatedly.
		if (mDataCollector != null) {
			mDataCollector.destroy();
			mDataCollector = null;
		}
	}
}
