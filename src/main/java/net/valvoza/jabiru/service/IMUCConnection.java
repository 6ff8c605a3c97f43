/*
 * Defines a Binder interface through which a client, in the same process or another one, asks a
 * service to join multi-user chat rooms, manage room bookmarks, and query or change a room's
 * users, topic and connection state. On the service side, Stub.onTransact turns each incoming
 * transaction code into a call to the matching abstract method, reading arguments from the Parcel
 * and writing the result back. On the client side, Proxy does the reverse: it writes the interface
 * token and arguments, sends a blocking transaction, and reads the reply. Both sides must agree on
 * the descriptor, the transaction codes, and the order and types of every value in each Parcel.
 */
package net.valvoza.jabiru.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import net.valvoza.jabiru.muc.ConferenceItem;
import net.valvoza.jabiru.muc.MUCUser;

public interface IMUCConnection extends IInterface {
	/**
	 * The int result is passed through unchanged; it is written with writeInt and read with
	 * readInt.
	 */
	public int join(String service, String room, String nick, String password) throws RemoteException;

	public boolean hasBookmarkSupport() throws RemoteException;
	public List<ConferenceItem> getBookmarks() throws RemoteException;
	public boolean addBookmark(String service, String room, String nick, String password) throws RemoteException;
	// remove the bookmark of the corresponding conference jid
	public boolean removeBookmark(String service, String room) throws RemoteException;

	/**
	 * The muc string is sent to the service exactly as the caller gives it; neither Stub nor Proxy
	 * checks or parses it.
	 */
	public List<MUCUser> getUsers(String muc) throws RemoteException;
	public String getTopic(String muc) throws RemoteException;
	public boolean setTopic(String muc, String topic) throws RemoteException;
	public boolean isConnected(String muc) throws RemoteException;
	public boolean isLogged() throws RemoteException;

	/**
	 * A service extends Stub and implements the interface methods; Binder then delivers remote
	 * calls to onTransact on the service's side.
	 */
	public static abstract class Stub extends Binder implements IMUCConnection {
		/**
		 * Proxy writes this value as the interface token in every request, and enforceInterface
		 * compares it before any arguments are read, so both sides must use the same value.
		 */
		private static final String DESCRIPTOR = "net.valvoza.jabiru.service.IMUCConnection";

		public Stub() {
			// Registering this object under DESCRIPTOR lets queryLocalInterface find it, which is
			// how asInterface avoids a Proxy inside the same process.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder. Returns the Stub itself when the binder lives in this
		 * process, so calls are direct Java calls with no Parcel. Otherwise it wraps the binder in
		 * a new Proxy.
		 */
		public static IMUCConnection asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && ((iin instanceof IMUCConnection))) {
				return (IMUCConnection) iin;
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		/**
		 * Returns true for every code handled here. Each handled case checks the token, reads the
		 * arguments in the order Proxy wrote them, calls the implementation, and then writes a
		 * no-exception header followed by the result.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			boolean result = true;
			String service, room, nick, password;
			final String muc;

			switch (code) {
				// Binder's standard request for the descriptor carries no token, so it is answered
				// without enforceInterface.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					result = true;
          break;
				case TRANSACTION_join:
					// enforceInterface throws a SecurityException when the token at the front of
					// the Parcel does not equal DESCRIPTOR, so mismatched callers never reach
					// join.
					data.enforceInterface(DESCRIPTOR);
					// Same order as Proxy.join writes: service, room, nick, password.
					service = data.readString();
					room = data.readString();
					nick = data.readString();
					password = data.readString();
					int res = join(service, room, nick, password);
					// The header must come before the result, because Proxy calls readException
					// first and only then reads the value.
					reply.writeNoException();
					reply.writeInt(res);
          result = true;
          break;
				case TRANSACTION_hasBookmarkSupport:
					data.enforceInterface(DESCRIPTOR);
					boolean supported = hasBookmarkSupport();

					reply.writeNoException();
					// Booleans cross as ints: true becomes 1 and false becomes 0, and Proxy treats
					// any nonzero value as true.
					reply.writeInt((supported) ? 1 : 0);
          result = true;
          break;
				case TRANSACTION_getBookmarks:
					data.enforceInterface(DESCRIPTOR);
					List<ConferenceItem> list = getBookmarks();

					reply.writeNoException();
					// writeTypedList writes the element count and then each element; a null list
					// is written as a count of -1, which Proxy's createTypedArrayList reads back
					// as null.
					reply.writeTypedList(list);
          result = true;
          break;
        case TRANSACTION_addBookmark:
					data.enforceInterface(DESCRIPTOR);
					// These four strings use the same order as join, and Proxy.addBookmark writes
					// them in that order.
					service = data.readString();
					room = data.readString();
					nick = data.readString();
					password = data.readString();
					boolean added = addBookmark(service, room, nick, password);

					reply.writeNoException();
					reply.writeInt((added) ? 1 : 0);
          result = true;
          break;
				case TRANSACTION_removeBookmark:
					data.enforceInterface(DESCRIPTOR);
					// Only service and room are sent for removal; no nick or password is in this
					// Parcel.
					service = data.readString();
					room = data.readString();
					boolean removed = removeBookmark(service, room);

					reply.writeNoException();
					reply.writeInt((removed) ? 1 : 0);
          result = true;
          break;
				case TRANSACTION_getUsers:
					data.enforceInterface(DESCRIPTOR);
					muc = data.readString();
          List<MUCUser> users = getUsers(muc);

					reply.writeNoException();
					reply.writeTypedList(users);
          result = true;
          break;
        case TRANSACTION_getTopic:
					data.enforceInterface(DESCRIPTOR);
					muc = data.readString();
          String topic = getTopic(muc);

					reply.writeNoException();
					reply.writeString(topic);
          result = true;
          break;
        case TRANSACTION_setTopic:
					data.enforceInterface(DESCRIPTOR);
					muc = data.readString();
					// The room comes first and the new topic second, matching Proxy.setTopic.
					String new_topic = data.readString();
					boolean topicSet = setTopic(muc, new_topic);

					reply.writeNoException();
					reply.writeInt((topicSet) ? 1 : 0);
          result = true;
          break;
        case TRANSACTION_isConnected:
					data.enforceInterface(DESCRIPTOR);
					muc = data.readString();
					boolean connected = isConnected(muc);

					reply.writeNoException();
					reply.writeInt((connected) ? 1 : 0);
          result = true;
          break;
        case TRANSACTION_isLogged:
					data.enforceInterface(DESCRIPTOR);
					boolean logged = isLogged();

					reply.writeNoException();
					reply.writeInt((logged) ? 1 : 0);
          result = true;
          break;
        default:
					// Any other code falls through to Binder's own handler, which deals with the
					// framework's standard codes and returns false for the rest.
					result = super.onTransact(code, data, reply, flags);
			}

			return result;
		}

		/**
		 * The numbers start at 1 and each names one method on the wire, so Stub and Proxy must use
		 * the same value for the same method.
		 */
		static final int TRANSACTION_join = 1;
		static final int TRANSACTION_hasBookmarkSupport = 2;
		static final int TRANSACTION_getBookmarks = 3;
		static final int TRANSACTION_addBookmark = 4;
		static final int TRANSACTION_removeBookmark = 5;
		static final int TRANSACTION_getUsers = 6;
		static final int TRANSACTION_getTopic = 7;
		static final int TRANSACTION_setTopic = 8;
		static final int TRANSACTION_isConnected = 9;
		static final int TRANSACTION_isLogged = 10;
		/**
		 * Holds only the remote binder; every method builds a fresh request, so one Proxy can be
		 * shared between calls.
		 */
		private static class Proxy implements IMUCConnection {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Returns the same descriptor that Stub checks, so a caller can match it against the
			 * remote side.
			 */
			public String getInterfaceDescriptor() {
				return IMUCConnection.Stub.DESCRIPTOR;
			}

			public int join(String service, String room, String nick, String password)
					throws RemoteException {
				// Both Parcels come from Parcel's pool, and the finally block returns them even
				// when transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;

				try {
					_data.writeInterfaceToken(IMUCConnection.Stub.DESCRIPTOR);
					_data.writeString(service);
					_data.writeString(room);
					_data.writeString(nick);
					_data.writeString(password);

					// A flags value of 0 makes this a two-way call: the thread blocks until the
					// service has written its reply.
					mRemote.transact(Stub.TRANSACTION_join, _data, _reply, 0);
					// readException rethrows any exception the service recorded in the reply
					// header; after a normal reply it just moves past the header, so the next read
					// is the result.
					_reply.readException();
					_result = _reply.readInt();

				} finally {
					_reply.recycle();
					_data.recycle();
				}

				return _result;
			}

			public boolean hasBookmarkSupport() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result = false;
				int _result_int = 0;

				try {
					_data.writeInterfaceToken(IMUCConnection.Stub.DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_hasBookmarkSupport, _data, _reply, 0);
					_reply.readException();
					_result_int = _reply.readInt();
					// Any nonzero int counts as true, so a 1 written by Stub gives true and a 0
					// gives false.
					_result = _result_int != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}

				return _result;
			}

			public List<ConferenceItem> getBookmarks() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<ConferenceItem> _result;

				try {
					_data.writeInterfaceToken(IMUCConnection.Stub.DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getBookmarks, _data, _reply, 0);
					_reply.readException();
					// Rebuilds each element with ConferenceItem.CREATOR, so that class's parcel
					// format must match what writeTypedList produced on the service side.
					_result = _reply.createTypedArrayList(ConferenceItem.CREATOR);

				} finally {
					_reply.recycle();
					_data.recycle();
				}

				return _result;
			}

			public boolean addBookmark(String service, String room, String nick, String password) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result = false;
				int _result_int = 0;

				try {
					_data.writeInterfaceToken(IMUCConnection.Stub.DESCRIPTOR);
					_data.writeString(service);
					_data.writeString(room);
					_data.writeString(nick);
					_data.writeString(password);
					mRemote.transact(Stub.TRANSACTION_addBookmark, _data, _reply, 0);
					_reply.readException();
					_result_int = _reply.readInt();
					_result = _result_int != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}

				return _result;
			}

			public boolean removeBookmark(String service, String room) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result = false;
				int _result_int = 0;

				try {
					_data.writeInterfaceToken(IMUCConnection.Stub.DESCRIPTOR);
					_data.writeString(service);
					_data.writeString(room);
					mRemote.transact(Stub.TRANSACTION_removeBookmark, _data, _reply, 0);
					_reply.readException();
					_result_int = _reply.readInt();
					_result = _result_int != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}

				return _result;
			}

			public List<MUCUser> getUsers(String muc) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<MUCUser> _result;

				try {
					_data.writeInterfaceToken(IMUCConnection.Stub.DESCRIPTOR);
					// The room string is the only argument; Stub reads it back with a single
					// readString.
					_data.writeString(muc);
					mRemote.transact(Stub.TRANSACTION_getUsers, _data, _reply, 0);
					_reply.readException();
					// The list is created from the reply with MUCUser.CREATOR; a count of -1 in
					// the reply gives a null list instead of an empty one.
					_result = _reply.createTypedArrayList(MUCUser.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}

				return _result;
			}

			public String getTopic(String muc) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;

				try {
					_data.writeInterfaceToken(IMUCConnection.Stub.DESCRIPTOR);
					_data.writeString(muc);
					mRemote.transact(Stub.TRANSACTION_getTopic, _data, _reply, 0);
					_reply.readException();
					// The topic is read exactly as Stub wrote it, so a null topic from the service
					// reaches the caller as null.
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

				return _result;
			}

			public boolean setTopic(String muc, String topic) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				int result = 0;

				try {
					_data.writeInterfaceToken(IMUCConnection.Stub.DESCRIPTOR);
					_data.writeString(muc);
					// The topic follows the room in the Parcel, which is the order Stub's setTopic
					// case reads them.
					_data.writeString(topic);
					mRemote.transact(Stub.TRANSACTION_setTopic, _data, _reply, 0);
					_reply.readException();
					result = _reply.readInt();
					_result = result != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}

				return _result;
			}

			public boolean isConnected(String muc) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				int result = 0;

				try {
					_data.writeInterfaceToken(IMUCConnection.Stub.DESCRIPTOR);
					_data.writeString(muc);
					mRemote.transact(Stub.TRANSACTION_isConnected, _data, _reply, 0);
					_reply.readException();
					result = _reply.readInt();
					_result = result != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}

				return _result;
			}

			public boolean isLogged() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				int result = 0;

				try {
					_data.writeInterfaceToken(IMUCConnection.Stub.DESCRIPTOR);
					// No arguments follow the token; the reply carries only the header and one
					// int.
					mRemote.transact(Stub.TRANSACTION_isLogged, _data, _reply, 0);
					_reply.readException();
					result = _reply.readInt();
					_result = result != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}

				return _result;
			}
		}
	}
}
