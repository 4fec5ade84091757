/*
 * Checks the SDK's start against the local server and channel service: the answers to the game,
 * the requests it sends, the debug prompt, the reports on screen events, and the channel id taken
 * from the game center's reply or the APK. Each Game destroys the previous SDK run, rebuilds the
 * host and clears the recorded requests, so the counts cover one test.
 */
package cn.m4399.operate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;

import cn.m4399.operate.control.collect.GameStateWatcher;
import cn.m4399.operate.control.initilize.OpeInitilizer;
import cn.m4399.operate.core.OperateRuntime;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StubChannelService;
import standin.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OperateCenterTest {

	@Test
	public void startCallsBackAndCollectsUntilDestroy() throws Exception {
		Game game = new Game("demo-token").start(false);
		assertTrue(game.logined);
		assertEquals("10001", game.user.getUid());
		assertEquals("demo", game.user.getName());
		assertEquals(1, game.config.getInt("heartbeat_time_interval"));
		// Waits up to 3 s for at least two heartbeats, which shows that they repeat.
		await(3000, () -> count("/heartbeat.html") > 1);
		assertEquals(1, count("/collect.html action=APP_DID_FINISH_LAUNCHING"));
		assertNull(ShadowDialog.getLatestDialog());
		OperateCenter.getInstance().destroy();
		// The first pause lets requests already in flight land; once the collector is destroyed,
		// no request may arrive in the next 2.5 s.
		Thread.sleep(500);
		int sent = StubServer.requests.size();
		Thread.sleep(2500);
		assertEquals(sent, StubServer.requests.size());
	}

	@Test
	public void failedConfigLoadGivesNoCall() throws Exception {
		Game game = new Game("demo-token");
		// With the server down each post gives null, so the login check and the config load both
		// fail, and start waits its full 5 s with config still null.
		StubServer.stop();
		try {
			assertNull(game.start(false).config);
			assertFalse(game.logined);
		} finally {
			StubServer.start();
		}
	}

	@Test
	public void loginIsInvalidWithoutTokenOrWithUnknownOne() throws Exception {
		// "" is refused without a request (code -2) and "unknown-token" by the server; both leave
		// the empty User.
		for (String token : new String[] {"", "unknown-token"}) {
			Game game = new Game(token).start(false);
			assertFalse(game.logined);
			assertEquals("", game.user.getUid());
		}
	}

	@Test
	public void exchangeStoresFreshToken() throws Exception {
		new Game("demo-token").start(false);
		OperateRuntime.Settings settings = OperateRuntime.instance().getSettings();
		// Polls for up to 3 s until the exchange overwrites the saved token.
		await(3000, () -> !"demo-token".equals(settings.getAccessToken()));
		assertNotEquals("demo-token", settings.getAccessToken());
	}

	@Test
	public void debugStartShowsPromptThatCloses() throws Exception {
		new Game("demo-token").start(true);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("SDK version: 2.4.0.6", shadowOf(dialog).getTitle().toString());
		assertEquals("Debug mode is on. Turn it off before release.", shadowOf(dialog).getMessage().toString());
		Button close = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Got it, close", close.getText().toString());
		assertTrue(dialog.isShowing());
		close.performClick();
		// The click posts the dismissal to the main looper; idling runs it.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void screenOffReportsOnceAndUnlockInBackgroundNothing() throws Exception {
		Game game = new Game("").start(false);
		game.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// A condition that never holds turns await into a plain 2.5 s wait that keeps idling the
		// main looper.
		await(2500, () -> false);
		assertEquals(1, count("/collect.html action=APP_WILL_RESIGN_ACTIVE"));
		// Moves the process to the cached, background importance before the unlock broadcast.
		Example.setImportance(game.activity, RunningAppProcessInfo.IMPORTANCE_CACHED);
		game.activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		await(2500, () -> false);
		assertEquals(1, count("/collect.html action=APP_WILL_RESIGN_ACTIVE"));
		assertEquals(0, count("/collect.html action=APP_DID_BECOME_ACTIVE"));
	}

	@Test
	public void gameCenterReplyDecidesStoredChannelId() throws Exception {
		// Each row is {service reply, expected stored id}: "20001" is stored as it is, an empty
		// reply stores "-1", "1000123" stores "", and null means the service cannot be bound,
		// which also stores "-1".
		for (String[] c : new String[][] {{"20001", "20001"}, {"", "-1"}, {"1000123", ""}, {null, "-1"}}) {
			Game game = new Game("");
			OperateRuntime.instance().getSettings().setChannelId("");
			if (c[0] == null) {
				shadowOf(game.activity.getApplication()).declareActionUnbindable("com.m4399.gamecenter.aidl.channel.service");
			} else {
				StubChannelService.install(game.activity.getApplication(), c[0]);
			}
			game.start(false);
			// Checks only that the login answer came, meaning start completed.
			assertNotNull(game.logined);
			assertEquals(c[1], OperateRuntime.instance().getSettings().getChannelId());
		}
	}

	@Test
	public void gameChannelIsReadFromApkOnlyWhenFlagged() throws Exception {
		File apk = File.createTempFile("game", ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("classes.dex"));
			zip.setComment("channel-42");
		}
		for (boolean flag : new boolean[] {false, true}) {
			Game game = new Game("");
			ApplicationInfo info = shadowOf(game.activity.getPackageManager()).getInternalMutablePackageInfo(game.activity.getPackageName()).applicationInfo;
			info.sourceDir = apk.getPath();
			info.metaData = new Bundle();
			// The channel comes from the APK only when this meta-data flag is true; otherwise the
			// model holds "".
			info.metaData.putBoolean("FTNN_FLAG_ENABLE_CHANNEL", flag);
			game.start(false);
			assertEquals(flag ? "channel-42" : "", OperateRuntime.instance().getOperateModel().getChannel());
		}
	}

	/**
	 * Counts the recorded "path body" strings that contain the text, so a path plus the start of a
	 * form body matches, as in "/collect.html action=...".
	 */
	static long count(String request) {
		return StubServer.requests.stream().filter(r -> r.contains(request)).count();
	}

	static void await(long millis, BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		// Polls every 20 ms and idles the main looper so posted callbacks run; at the deadline it
		// returns without failing, and the caller's assertions decide.
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static class Game implements OpeInitilizer.OnSdkInitFinishedListener {
		final Activity activity;
		/**
		 * Boxed, so null means not answered yet, which is distinct from false.
		 */
		Boolean logined;
		User user;
		JSONObject config;

		Game(String accessToken) throws Exception {
			// Stops the previous run's collector first, so its reports don't land in this test's
			// request list.
			OperateCenter.getInstance().destroy();
			activity = Example.host(accessToken);
			StubServer.requests.clear();
			// The first test expects exactly one collect request carrying this event after start.
			new GameStateWatcher(activity).setLastEvent("APP_DID_FINISH_LAUNCHING");
		}

		Game start(boolean debug) throws InterruptedException {
			OperateCenter.getInstance().init(activity, new OperateCenterConfig().setDebugEnabled(debug), this);
			await(5000, () -> logined != null && config != null);
			return this;
		}

		@Override
		public void onLoginStateInited(boolean autoLogined, User user) {
			this.logined = autoLogined;
			this.user = user;
		}

		@Override
		public void onConfigInited(JSONObject jsonBody) {
			config = jsonBody;
		}
	}
}
