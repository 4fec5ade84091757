/*
 * Holds the SDK's process-wide state and makes its HTTP calls. init must run before the settings
 * are used, since Settings reads and writes the preferences init opens. init also replaces the
 * OperateModel, so each init starts with a fresh in-memory model. The blocking post sends a form
 * and parses the answer; the callback post runs it on a new thread and hands the result to the
 * main looper.
 */
package cn.m4399.operate.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.model.OperateModel;
import cn.m4399.recharge.utils.common.FtnnLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import org.json.JSONObject;

/**
 * The SDK's state for one start, and its server calls.
 */
public class OperateRuntime {
	private static final OperateRuntime sInstance = new OperateRuntime();
	/**
	 * Created once; as an inner class it reads mPrefs on each call, so it uses whatever
	 * preferences the latest init opened.
	 */
	private final Settings mSettings = new Settings();
	private SharedPreferences mPrefs;
	private OperateModel mOperateModel;

	public interface Callback {
		void onAnswer(JSONObject body);
	}

	public static OperateRuntime instance() {
		return sInstance;
	}

	public void init(Context context) {
		mPrefs = context.getSharedPreferences("m4399_ope_settings", Context.MODE_PRIVATE);
		mOperateModel = new OperateModel();
	}

	public Settings getSettings() {
		return mSettings;
	}

	public OperateModel getOperateModel() {
		return mOperateModel;
	}

	public String getDeviceInfo() {
		// Gives "maker model, Android release", the value sent as device with heartbeats and
		// config loads.
		return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
	}

	/**
	 * Posts the form (name, value, ...); the JSON answer, or null on an error or a non-200 status.
	 */
	public JSONObject post(String url, String... form) {
		// A new client for each call; finally shuts down its connection manager on every path,
		// including the success return.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			// Reads the varargs as name/value pairs: ("token", t) gives token=t. An odd count
			// throws inside the try and so yields null.
			for (int i = 0; i < form.length; i += 2) {
				pairs.add(new BasicNameValuePair(form[i], form[i + 1]));
			}
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() == 200) {
				return new JSONObject(EntityUtils.toString(response.getEntity()));
			}
		} catch (Exception e) {
			FtnnLog.i("OperateRuntime", url + " failed: " + e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Posts on a worker thread; the answer reaches the callback on the main looper.
	 */
	public void post(final String url, final Callback callback, final String... form) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				final JSONObject body = post(url, form);
				// The Handler posts to the main looper whatever the worker's outcome, so the
				// callback is always called, with null on failure, and it must not be null.
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						callback.onAnswer(body);
					}
				});
			}
		}).start();
	}

	public class Settings {
		public String getChannelId() {
			return mPrefs.getString("channel_id", "");
		}

		public void setChannelId(String channelId) {
			mPrefs.edit().putString("channel_id", channelId).apply();
		}

		public String getAccessToken() {
			return mPrefs.getString("access_token", "");
		}

		public void setAccessToken(String accessToken) {
			mPrefs.edit().putString("access_token", accessToken).apply();
		}
	}
}
