/*
 * Registers itself with Robolectric so that binding this intent returns it; requestUdId then calls
 * every callback registered so far with the fixed id.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.RemoteException;

import gamecenter.aidl.channel.service.binder.ChannelCallback;
import gamecenter.aidl.channel.service.binder.ChannelService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game center app's channel service: answers requestUdId with its channel id.
 */
public class StubChannelService extends ChannelService.ChannelServiceStub {
	private final List<ChannelCallback> mCallbacks = new CopyOnWriteArrayList<ChannelCallback>();
	private final String mChannelId;

	public StubChannelService(String channelId) {
		mChannelId = channelId;
	}

	/**
	 * Hands a stand-in to Robolectric for the SDK's bind Intent.
	 */
	public static void install(Application app, String channelId) {
		Intent bind = new Intent("com.m4399.gamecenter.aidl.channel.service").setPackage("com.m4399.gamecenter");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.m4399.gamecenter", "ChannelService"), new StubChannelService(channelId));
	}

	@Override
	public void registerCallback(ChannelCallback callback) {
		mCallbacks.add(callback);
	}

	@Override
	public void unregisterCallback(ChannelCallback callback) {
		mCallbacks.remove(callback);
	}

	@Override
	public void requestUdId() throws RemoteException {
		for (ChannelCallback callback : mCallbacks) {
			callback.onGetUdId(mChannelId);
		}
	}
}
