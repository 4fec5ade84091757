/*
 * Binder interface for the game center's channel service: a client registers a ChannelCallback and
 * calls requestUdId, and the service answers through the registered callbacks. Proxy and
 * ChannelServiceStub share one parcel layout for all three calls, the interface token followed by
 * one binder slot, so the two must change together.
 */
package gamecenter.aidl.channel.service.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The game center app's channel service: answers requestUdId through the callbacks.
 */
public interface ChannelService extends IInterface {
	void registerCallback(ChannelCallback callback) throws RemoteException;
	void unregisterCallback(ChannelCallback callback) throws RemoteException;
	void requestUdId() throws RemoteException;

	abstract class ChannelServiceStub extends Binder implements ChannelService {
		static final String DESCRIPTOR = "gamecenter.aidl.channel.service.binder.ChannelService";
		/**
		 * The codes run in a row from FIRST_CALL_TRANSACTION, which the range check in onTransact
		 * relies on; the other app must use the same numbers.
		 */
		static final int TRANSACTION_REGISTER = FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_UNREGISTER = FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_REQUEST_UD_ID = FIRST_CALL_TRANSACTION + 2;

		public ChannelServiceStub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ChannelService toInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof ChannelService ? (ChannelService) local : new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Codes outside the three go to Binder's default handling, which covers system
			// transactions such as the interface query.
			if (code < TRANSACTION_REGISTER || code > TRANSACTION_REQUEST_UD_ID) {
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(DESCRIPTOR);
			// Read for every code because call always writes the slot; for requestUdId it holds
			// null, and toInterface then gives null.
			ChannelCallback callback = ChannelCallback.ChannelCallbackStub.toInterface(data.readStrongBinder());
			if (code == TRANSACTION_REGISTER) {
				registerCallback(callback);
			} else if (code == TRANSACTION_UNREGISTER) {
				unregisterCallback(callback);
			} else {
				requestUdId();
			}
			reply.writeNoException();
			return true;
		}

		private static class Proxy implements ChannelService {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void registerCallback(ChannelCallback callback) throws RemoteException {
				call(TRANSACTION_REGISTER, callback);
			}

			@Override
			public void unregisterCallback(ChannelCallback callback) throws RemoteException {
				call(TRANSACTION_UNREGISTER, callback);
			}

			@Override
			public void requestUdId() throws RemoteException {
				call(TRANSACTION_REQUEST_UD_ID, null);
			}

			private void call(int code, ChannelCallback callback) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// requestUdId passes null here, which writes an empty binder slot and keeps
					// the layout every transaction shares.
					data.writeStrongBinder(callback == null ? null : callback.asBinder());
					mRemote.transact(code, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
