/*
 * Defines the binder calls between the chat screens and JabberService and marshals them by hand.
 * Stub.asInterface returns the local object when it is found in the same process and wraps the
 * binder in Proxy otherwise. Each Proxy method writes the interface token and its arguments,
 * transacts with the method's code and reads the reply. Stub.onTransact checks the token, reads
 * the arguments in the same order, calls the implementation and writes the results. The codes,
 * argument order and reply layout must stay matched on both sides.
 */
package net.valvoza.jabiru.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import net.valvoza.jabiru.chat.ChatItem;
import net.valvoza.jabiru.chat.IChatCallback;
import net.valvoza.jabiru.roster.RosterItem;

/**
 * Binder contract for chats and the roster, called through Stub and Proxy. A chat is named by a
 * contact's bare jid, a room's jid, or room@service/nick for a private chat in a room.
 */
public interface IChatConnection extends IInterface {
	// jabberid is the chat the callback shows on screen, or null
	public void registerCallback(String jabberid, IChatCallback callback) throws RemoteException;
	/**
	 * The service removes by the callback's binder, so the binder passed to registerCallback is
	 * found again even through a new wrapper.
	 */
	public void unregisterCallback(IChatCallback callback) throws RemoteException;
	/**
	 * The service returns a copy of the chat, and an empty list for an unknown chat.
	 */
	public List<ChatItem> getMessages(String jabberid) throws RemoteException;
	/**
	 * false means not sent; the chat screen then keeps the text.
	 */
	public boolean sendMessage(String jabberid, String body) throws RemoteException;
	public void closeChat(String jabberid) throws RemoteException;
	// null when not logged in
	public List<RosterItem> getRoster() throws RemoteException;
	/**
	 * Returns null for a jid the service holds no presence for, sent over the binder as a 0 flag.
	 */
	public RosterItem getRosterItem(String jabberid) throws RemoteException;
	public boolean isMUC(String jabberid) throws RemoteException;

	public static abstract class Stub extends Binder implements IChatConnection {
		private static final String DESCRIPTOR = "net.valvoza.jabiru.service.IChatConnection";

		public Stub() {
			// Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds
			// it within the same process.
			attachInterface(this, DESCRIPTOR);
		}

		public static IChatConnection asInterface(IBinder obj) {
			// A null binder gives null rather than a Proxy.
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// In the same process, calls go straight to the implementation with no parceling.
			if ((iin != null) && ((iin instanceof IChatConnection))) {
				return (IChatConnection) iin;
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
				// Answers the framework's descriptor query.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_registerCallback:
					// enforceInterface throws when the token written by the caller is not
					// DESCRIPTOR.
					data.enforceInterface(DESCRIPTOR);
					String jabberid = data.readString();
					// The callback arrives as a binder and is wrapped again on this side; its
					// identity for unregisterCallback is that binder.
					registerCallback(jabberid, IChatCallback.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				case TRANSACTION_unregisterCallback:
					data.enforceInterface(DESCRIPTOR);
					unregisterCallback(IChatCallback.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				case TRANSACTION_getMessages:
					data.enforceInterface(DESCRIPTOR);
					List<ChatItem> messages = getMessages(data.readString());
					reply.writeNoException();
					reply.writeTypedList(messages);
					return true;
				case TRANSACTION_sendMessage:
					data.enforceInterface(DESCRIPTOR);
					jabberid = data.readString();
					boolean sent = sendMessage(jabberid, data.readString());
					reply.writeNoException();
					// Booleans travel as 1 or 0, and the proxy reads any non-zero value as true.
					reply.writeInt(sent ? 1 : 0);
					return true;
				case TRANSACTION_closeChat:
					data.enforceInterface(DESCRIPTOR);
					closeChat(data.readString());
					reply.writeNoException();
					return true;
				case TRANSACTION_getRoster:
					data.enforceInterface(DESCRIPTOR);
					List<RosterItem> roster = getRoster();
					reply.writeNoException();
					// A null roster travels as length -1, and the proxy's createTypedArrayList
					// returns null for it. This is how the not-logged-in case reaches the
					// launcher.
					reply.writeTypedList(roster);
					return true;
				case TRANSACTION_getRosterItem:
					data.enforceInterface(DESCRIPTOR);
					RosterItem item = getRosterItem(data.readString());
					reply.writeNoException();
					// A leading 0 stands for null, 1 for an item that follows.
					if (item != null) {
						reply.writeInt(1);
						item.writeToParcel(reply, 0);
					} else {
						reply.writeInt(0);
					}
					return true;
				case TRANSACTION_isMUC:
					data.enforceInterface(DESCRIPTOR);
					boolean muc = isMUC(data.readString());
					reply.writeNoException();
					reply.writeInt(muc ? 1 : 0);
					return true;
			}
			// Unknown codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Transaction codes shared by Stub and Proxy; both sides must use the same numbers.
		 */
		static final int TRANSACTION_registerCallback = 1;
		static final int TRANSACTION_unregisterCallback = 2;
		static final int TRANSACTION_getMessages = 3;
		static final int TRANSACTION_sendMessage = 4;
		static final int TRANSACTION_closeChat = 5;
		static final int TRANSACTION_getRoster = 6;
		static final int TRANSACTION_getRosterItem = 7;
		static final int TRANSACTION_isMUC = 8;

		private static class Proxy implements IChatConnection {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return IChatConnection.Stub.DESCRIPTOR;
			}

			public void registerCallback(String jabberid, IChatCallback callback) throws RemoteException {
				// The parcels come from a pool and go back in finally, also when transact or
				// readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken(IChatConnection.Stub.DESCRIPTOR);
					_data.writeString(jabberid);
					_data.writeStrongBinder(callback.asBinder());
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
					// readException rethrows an exception the service wrote in place of
					// writeNoException, before any result is read.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void unregisterCallback(IChatCallback callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken(IChatConnection.Stub.DESCRIPTOR);
					_data.writeStrongBinder(callback.asBinder());
					mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public List<ChatItem> getMessages(String jabberid) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<ChatItem> _result;

				try {
					_data.writeInterfaceToken(IChatConnection.Stub.DESCRIPTOR);
					_data.writeString(jabberid);
					mRemote.transact(Stub.TRANSACTION_getMessages, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createTypedArrayList(ChatItem.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}

				return _result;
			}

			public boolean sendMessage(String jabberid, String body) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;

				try {
					_data.writeInterfaceToken(IChatConnection.Stub.DESCRIPTOR);
					_data.writeString(jabberid);
					_data.writeString(body);
					mRemote.transact(Stub.TRANSACTION_sendMessage, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}

				return _result;
			}

			public void closeChat(String jabberid) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken(IChatConnection.Stub.DESCRIPTOR);
					_data.writeString(jabberid);
					mRemote.transact(Stub.TRANSACTION_closeChat, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public List<RosterItem> getRoster() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<RosterItem> _result;

				try {
					_data.writeInterfaceToken(IChatConnection.Stub.DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getRoster, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createTypedArrayList(RosterItem.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}

				return _result;
			}

			public RosterItem getRosterItem(String jabberid) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				// Starts as null, so a 0 flag leaves it null. With 1, the RosterItem constructor
				// reads the item that follows.
				RosterItem _result = null;

				try {
					_data.writeInterfaceToken(IChatConnection.Stub.DESCRIPTOR);
					_data.writeString(jabberid);
					mRemote.transact(Stub.TRANSACTION_getRosterItem, _data, _reply, 0);
					_reply.readException();
					if (_reply.readInt() != 0)
						_result = new RosterItem(_reply);
				} finally {
					_reply.recycle();
					_data.recycle();
				}

				return _result;
			}

			public boolean isMUC(String jabberid) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;

				try {
					_data.writeInterfaceToken(IChatConnection.Stub.DESCRIPTOR);
					_data.writeString(jabberid);
					mRemote.transact(Stub.TRANSACTION_isMUC, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}

				return _result;
			}
		}
	}
}
