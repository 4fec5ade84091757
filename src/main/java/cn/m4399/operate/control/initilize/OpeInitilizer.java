/*
 * Runs SDK start-up. It first makes sure a channel id is stored, then loads remote config,
 * exchanges the token and validates the saved login, and reports the results to one listener. With
 * no stored id, it binds to a channel service and asks for an id through an AIDL callback. Both
 * the reply and any bind failure are posted to a Handler, which stores an id or "-1", unbinds, and
 * only then calls initilizeImpl. isInited becomes true once login validation answers either way.
 */
package cn.m4399.operate.control.initilize;

import gamecenter.aidl.channel.service.binder.ChannelCallback;
import gamecenter.aidl.channel.service.binder.ChannelService;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Pair;
import android.view.ViewGroup.LayoutParams;

import cn.m4399.common.BaseDialog;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.channel.ChannelReader;
import cn.m4399.operate.core.OperateRuntime;
import cn.m4399.operate.core.SdkConfigProvider;
import cn.m4399.operate.control.accountcenter.LoginValidator;
import cn.m4399.operate.control.accountcenter.TokenExchanger;
import cn.m4399.operate.model.OperateModel;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import org.json.JSONObject;

public class OpeInitilizer {
	public interface OnSdkInitFinishedListener {
		public void onLoginStateInited(boolean autoLogined, User user);
		public void onConfigInited(JSONObject jsonBody);
	}
	
    protected static final String TAG = "OpeInitilizer";
	/**
	 * The intent's package is this action text up to ".aidl", so the bind can only reach that
	 * package.
	 */
	private final static String GAME_BOX_CHANNEL_SERVICE_ACTION = "com.m4399.gamecenter.aidl.channel.service";
	/**
	 * Message codes for mHandler; the success message carries the channel id as its obj.
	 */
	private final static int SETUP_SERVICE_SUCCESS = 0;
	private final static int SETUP_SERVICE_FAILED = 1;
	private final static String DEFAULT_GAME_CENTER_CHANNEL = "-1";
	
	private SdkConfigProvider mSdkConfigProvider;
	private LoginValidator mLoginValidator;
	private TokenExchanger mTokenExchanger;
	private Context mActContext;
	ChannelServiceConnection mConnection;
	ChannelService mChannelService;
	private boolean mAccountInitd;
	
	/**
	 * Set by initilize; the config and login callbacks call it without a null check, so
	 * initilizeImpl relies on initilize having run first.
	 */
	private OnSdkInitFinishedListener mOnInitFinishedListener;
	
	public OpeInitilizer(Context context) {
		mActContext = context;
		mTokenExchanger = new TokenExchanger(context);
		mLoginValidator = new LoginValidator();
		mSdkConfigProvider = new SdkConfigProvider(mActContext);
		mAccountInitd = false;
	}

	public void initilize(final OnSdkInitFinishedListener listener) {
		mOnInitFinishedListener = listener;
		if (StringUtils.isEmpty(OperateRuntime.instance().getSettings().getChannelId())) {
			mConnection = new ChannelServiceConnection();
			Intent i = new Intent(GAME_BOX_CHANNEL_SERVICE_ACTION);
			i.setPackage(GAME_BOX_CHANNEL_SERVICE_ACTION.substring(0, GAME_BOX_CHANNEL_SERVICE_ACTION.indexOf(".aidl")));
			// A false return means the service could not be bound. This takes the same handler
			// path as a failed request: store "-1", unbind, and continue initialization.
			if (!mActContext.bindService(i, mConnection, Context.BIND_AUTO_CREATE)) {
				mHandler.obtainMessage(SETUP_SERVICE_FAILED).sendToTarget();
				FtnnLog.d(TAG, "Unable to start game center channel service...");
			}
		} else {
			initilizeImpl();
		}
	}

	public void initilizeImpl() {
		FtnnLog.v(TAG, "GameCenter Channel Id: " + OperateRuntime.instance().getSettings().getChannelId());
		OperateModel model = OperateRuntime.instance().getOperateModel();
		
		// Fills the model's channel only when empty; readGameChannel gives "" when app info is
		// missing or multi-channel is disabled.
		if (StringUtils.isEmpty(model.getChannel())) {
			model.setChannel(readGameChannel());
		}
		
		// Config loading, token exchange and login validation are started one after another, each
		// reporting through its own callback; the order of the callbacks depends on those classes.
		mSdkConfigProvider.load(true, new SdkConfigProvider.SdkConfigCallback() {

			@Override
			public void onSuccess(JSONObject jsonBody) {
				mOnInitFinishedListener.onConfigInited(jsonBody);
			}

			@Override
			public void onFailure() {
				FtnnLog.i(TAG, "Failed to pre-init sdk config...");
			}
		});
		mTokenExchanger.exchange();
		mLoginValidator.validate(mActContext, true, new LoginValidator.LoginValidatorCallback() {
			
			@Override
			public void validated(User user) {
				// The flag is set before the listener is notified, so isInited already reads true
				// inside onLoginStateInited. On invalidation the listener gets autoLogined false
				// and a new empty User.
				mAccountInitd = true;
				mOnInitFinishedListener.onLoginStateInited(true, user);
			}
			
			@Override
			public void invalidated(int code, String message) {
				mAccountInitd = true;
				mOnInitFinishedListener.onLoginStateInited(false, new User());
			}
		});
		
		promptDebugState();
	}
	
	public boolean isInited() {
		return mAccountInitd;
	}

	private class ChannelServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Any exception while registering the callback or requesting the id, including a
			// remote one, sends the failure message.
			mChannelService = ChannelService.ChannelServiceStub.toInterface(service);
			try {
				mChannelService.registerCallback(sdkCallback);
				mChannelService.requestUdId();
			} catch (Exception e) {
				FtnnLog.i(TAG, "Game center has no such service...");
				mHandler.obtainMessage(SETUP_SERVICE_FAILED).sendToTarget();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		
		private ChannelCallback sdkCallback = new ChannelCallback.ChannelCallbackStub() {

			@Override
			public void onGetUdId(String channel) throws RemoteException {
				// The id is handed to the Handler instead of being processed here, and the
				// callback then unregisters itself so only one reply is acted on.
				FtnnLog.d(TAG, "onGetUdId: " + channel);
				mHandler.obtainMessage(SETUP_SERVICE_SUCCESS, channel).sendToTarget();
				mChannelService.unregisterCallback(sdkCallback);
			}
		};
	}

	/**
	 * Created without a looper argument, so it handles messages on the looper of the thread that
	 * constructed this object.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Example: null or "" stores "-1", while "12345" is stored as is. Every branch unbinds
			// before calling initilizeImpl.
			if (msg.what == SETUP_SERVICE_SUCCESS) {
				String channelId = (String) msg.obj;
				if (StringUtils.isEmpty(channelId)){
					OperateRuntime.instance().getSettings().setChannelId(DEFAULT_GAME_CENTER_CHANNEL);
				} else {
					if (!channelId.startsWith("1000")) { // Ids starting with 1000 are not stored
						OperateRuntime.instance().getSettings().setChannelId(channelId);    
					}
				}
				mActContext.unbindService(mConnection);
				initilizeImpl();
			} else if (msg.what == SETUP_SERVICE_FAILED) {
				OperateRuntime.instance().getSettings().setChannelId(DEFAULT_GAME_CENTER_CHANNEL);
				mActContext.unbindService(mConnection);
				initilizeImpl();
			}
			return false;
		}
	});
	
	/**
	 * Shown only when a config exists and debug is enabled; its single button just dismisses the
	 * dialog.
	 */
	private void promptDebugState() {
		OperateCenterConfig config = OperateCenter.getInstance().getConfig();
		if (null == config || !config.isDebugEnabled()) {
			return;
		}
		
		new BaseDialog.Builder(mActContext).setTitle(FtnnRes.RStringStr("m4399_ope_prompt_sdk_version") + "2.4.0.6").setMessage(
				FtnnRes.RStringStr("m4399_ope_prompt_debug_mode")).setSize(new Pair<Integer, Integer>(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)).setPositiveButton(
				FtnnRes.RStringStr("m4399_ope_prompt_know_and_close"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).build().show();
	}
	
	private String readGameChannel() {
		ApplicationInfo appInfo = SystemUtils.getAppInfo(mActContext);
		String channel = "";
		if (null != appInfo && enableMultiChannel()) {
			channel = ChannelReader.readChannel(appInfo.sourceDir);
		}
		return channel;
	}
	
	/**
	 * Reads the boolean meta-data flag FTNN_FLAG_ENABLE_CHANNEL. A missing flag, missing meta-data
	 * or an unknown package all give false.
	 */
	private boolean enableMultiChannel() {
		boolean enabled = false;
		try {
			PackageManager packageManager = mActContext.getPackageManager();
			ApplicationInfo app = packageManager.getApplicationInfo(mActContext.getPackageName(), PackageManager.GET_META_DATA);
			if (null != app && null != app.metaData) {
				enabled = app.metaData.getBoolean("FTNN_FLAG_ENABLE_CHANNEL");
			}
		} catch (PackageManager.NameNotFoundException e) {
			FtnnLog.v(TAG, "Multi-channel distribution disabled!");
			enabled = false;
		}
		FtnnLog.d(TAG, "Enabled multi channel distribution ? " + enabled);
		return enabled;
	}
}
