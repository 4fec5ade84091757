/*
 * Binder plumbing for reporting a channel id across processes. The service process calls onGetUdId
 * on a Proxy, which parcels the string. ChannelCallbackStub.onTransact in this process unparcels
 * it and calls the app's implementation. The descriptor and the transaction code must match the
 * other side exactly.
 */
package gamecenter.aidl.channel.service.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receives the channel id from the game center's channel service, across processes.
 */
public interface ChannelCallback extends IInterface {
	void onGetUdId(String channel) throws RemoteException;

	abstract class ChannelCallbackStub extends Binder implements ChannelCallback {
		static final String DESCRIPTOR = "gamecenter.aidl.channel.service.binder.ChannelCallback";
		static final int TRANSACTION_ON_GET_UD_ID = FIRST_CALL_TRANSACTION;

		public ChannelCallbackStub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ChannelCallback toInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			// A binder from this process gives back the object itself and skips parcels; a remote
			// binder gets a new Proxy on each call.
			return local instanceof ChannelCallback ? (ChannelCallback) local : new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code != TRANSACTION_ON_GET_UD_ID) {
				return super.onTransact(code, data, reply, flags);
			}
			// Throws SecurityException when the caller wrote a different interface token.
			data.enforceInterface(DESCRIPTOR);
			onGetUdId(data.readString());
			reply.writeNoException();
			return true;
		}

		private static class Proxy implements ChannelCallback {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onGetUdId(String channel) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(channel);
					// Flags 0 make this a blocking call; readException rethrows any exception the
					// receiver wrote.
					mRemote.transact(TRANSACTION_ON_GET_UD_ID, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
