/*
 * Shows how a game starts the SDK under Robolectric. host prepares a resumed activity, the local
 * HTTPS server, a bindable channel service that answers "20001", a foreground process entry and a
 * saved token. run then starts the SDK, waits for both init answers, sends screen-off and unlock
 * broadcasts three seconds apart, and destroys the SDK.
 */
package cn.m4399.operate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.m4399.operate.control.initilize.OpeInitilizer;
import cn.m4399.operate.core.OperateRuntime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StubChannelService;
import standin.StubServer;

/**
 * The library's example: a game starts the SDK on Robolectric as its host.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/**
	 * The host's part: the stand-ins, the app in the foreground, an earlier login's token.
	 */
	public static Activity host(String accessToken) throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		StubServer.start();
		StubChannelService.install(game.getApplication(), "20001");
		setImportance(game, RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		// Opens the preferences early so the token can be saved before the SDK starts; the SDK's
		// own init reopens the same preferences file, so the token stays.
		OperateRuntime.instance().init(game);
		OperateRuntime.instance().getSettings().setAccessToken(accessToken);
		return game;
	}

	public static void setImportance(Context context, int importance) {
		// Replaces the running-process list with a single entry for this package, pid 1, at the
		// given importance.
		RunningAppProcessInfo process = new RunningAppProcessInfo(context.getPackageName(), 1, null);
		process.importance = importance;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	@Test
	public void run() throws Exception {
		Activity game = host("demo-token");
		final List<String> answers = new ArrayList<String>();
		OperateCenter.getInstance().init(game, new OperateCenterConfig().setDebugEnabled(true), new OpeInitilizer.OnSdkInitFinishedListener() {

			@Override
			public void onLoginStateInited(boolean autoLogined, User user) {
				answers.add("login: " + autoLogined + ", uid " + user.getUid() + ", name " + user.getName());
			}

			@Override
			public void onConfigInited(JSONObject jsonBody) {
				answers.add("config: " + jsonBody);
			}
		});
		// The answers are posted to the main looper, which this test runs by idling it, so the
		// loop keeps idling until both callbacks have arrived.
		while (answers.size() < 2) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println(answers);
		for (String action : new String[] {Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT}) {
			Thread.sleep(3000);
			game.sendBroadcast(new Intent(action));
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(3000);
		OperateCenter.getInstance().destroy();
	}
}
