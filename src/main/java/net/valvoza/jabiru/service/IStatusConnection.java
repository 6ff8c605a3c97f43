/*
 * Defines the binder calls that change the own presence and query the connection, using the same
 * hand-written Stub and Proxy scheme. asInterface gives the local object or a Proxy, each Proxy
 * method writes the token and its arguments and transacts, and onTransact reads them back in the
 * same order before calling the implementation. JabberService returns this binder for any bind
 * whose data is neither "muc" nor "chat".
 */
package net.valvoza.jabiru.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for the own status and the connection state, called through Stub and Proxy.
 */
public interface IStatusConnection extends IInterface {
	/**
	 * In the service this is the number of seconds since the last stanza arrived, or -1 when there
	 * is no connected connection.
	 */
	public int getTimeOfLastPacket() throws RemoteException;
	/**
	 * Takes a status code from 1 (chat) to 5 (dnd); the service sends presence at once when logged
	 * in.
	 */
	public void setStatus(int status) throws RemoteException;
	public void setStatusMessage(String message) throws RemoteException;
	/**
	 * Priority value sent in the own presence.
	 */
	public void setPriority(int priority) throws RemoteException;
	/**
	 * The service sends the unread messages to the account's other resources and reports the
	 * outcome as a toast, not as a return value.
	 */
	public void forwardMessages() throws RemoteException;

	public static abstract class Stub extends Binder implements IStatusConnection {
		private static final String DESCRIPTOR = "net.valvoza.jabiru.service.IStatusConnection";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IStatusConnection asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && ((iin instanceof IStatusConnection))) {
				return (IStatusConnection) iin;
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_getTimeOfLastPacket:
					data.enforceInterface(DESCRIPTOR);
					// The int result is written after the no-exception marker, which is the order
					// in which the Proxy reads it.
					int res = getTimeOfLastPacket();
					reply.writeNoException();
					reply.writeInt(res);
					return true;
				case TRANSACTION_setStatus:
					data.enforceInterface(DESCRIPTOR);
					setStatus(data.readInt());
					reply.writeNoException();
					return true;
				case TRANSACTION_setStatusMessage:
					data.enforceInterface(DESCRIPTOR);
					setStatusMessage(data.readString());
					reply.writeNoException();
					return true;
				case TRANSACTION_setPriority:
					data.enforceInterface(DESCRIPTOR);
					setPriority(data.readInt());
					reply.writeNoException();
					return true;
				case TRANSACTION_forwardMessages:
					data.enforceInterface(DESCRIPTOR);
					forwardMessages();
					reply.writeNoException();
					return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * These numbers overlap those of IChatConnection without conflict, because each binder has
		 * its own descriptor and its own onTransact.
		 */
		static final int TRANSACTION_getTimeOfLastPacket = 1;
		static final int TRANSACTION_setStatus = 2;
		static final int TRANSACTION_setStatusMessage = 3;
		static final int TRANSACTION_setPriority = 4;
		static final int TRANSACTION_forwardMessages = 5;

		private static class Proxy implements IStatusConnection {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return IStatusConnection.Stub.DESCRIPTOR;
			}

			public int getTimeOfLastPacket() throws RemoteException {
				// Pooled parcels, returned in finally whether the call succeeds or throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;

				try {
					_data.writeInterfaceToken(IStatusConnection.Stub.DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getTimeOfLastPacket, _data, _reply, 0);
					_reply.readException();
					// Read only after readException, so a remote failure throws instead of reading
					// a missing value.
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

				return _result;
			}

			public void setStatus(int status) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken(IStatusConnection.Stub.DESCRIPTOR);
					_data.writeInt(status);
					mRemote.transact(Stub.TRANSACTION_setStatus, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setStatusMessage(String message) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken(IStatusConnection.Stub.DESCRIPTOR);
					_data.writeString(message);
					mRemote.transact(Stub.TRANSACTION_setStatusMessage, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setPriority(int priority) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken(IStatusConnection.Stub.DESCRIPTOR);
					_data.writeInt(priority);
					mRemote.transact(Stub.TRANSACTION_setPriority, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * Carries no arguments, only the token; the reply holds only the exception marker.
			 */
			public void forwardMessages() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken(IStatusConnection.Stub.DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_forwardMessages, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
