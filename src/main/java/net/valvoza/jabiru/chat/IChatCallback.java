/*
 * Defines a Binder callback contract through which chat events for a Jabber id are delivered
 * across processes. Stub is the receiving side: onTransact checks the interface token, reads the
 * arguments in the order Proxy wrote them and calls the matching abstract method. asInterface
 * hands back the local object when the binder lives in this process and otherwise wraps it in a
 * Proxy. Proxy writes the arguments to a parcel, makes a blocking transact and rethrows any
 * exception the other side reported. Both sides must agree on each transaction code and on
 * argument order.
 */
package net.valvoza.jabiru.chat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IChatCallback extends IInterface {
	public abstract class Stub extends Binder implements IChatCallback {
		/**
		 * The codes are consecutive offsets from FIRST_CALL_TRANSACTION, and Proxy and onTransact
		 * must use the same number for each call, so reordering or inserting a code breaks peers
		 * still using the old numbering.
		 */
		static final int TRANSACTION_opened = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_messages = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_newMessages = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_statusChanged = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_chatStateChanged = IBinder.FIRST_CALL_TRANSACTION + 4;
		
		/**
		 * Every Proxy call writes this string as the interface token, and enforceInterface checks
		 * it; it is also the key queryLocalInterface looks up.
		 */
		private static final String DESCRIPTOR = "net.valvoza.jabiru.chat.IChatCallback";
		public Stub () {
			// Registers this object under DESCRIPTOR so that asInterface, called in the same
			// process, gets it back from queryLocalInterface.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * A null binder yields null; a same-process binder is returned as is, so calls skip
		 * parceling; any other binder is wrapped in a Proxy.
		 */
		public static IChatCallback asInterface (IBinder obj) {
			if (obj == null) 
				return null;
			
		    IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		    if (iin != null && (iin instanceof IChatCallback))
		    	return (IChatCallback) iin;
		    
		    return new Proxy(obj);
		}
		
		@Override
		public IBinder asBinder () {
			return this;
		}
		
		@Override
		public boolean onTransact (int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				// The framework's descriptor query, answered with DESCRIPTOR.
				case INTERFACE_TRANSACTION:
			        reply.writeString(DESCRIPTOR);
			        return true;
				case TRANSACTION_opened: {
					// enforceInterface throws if the caller's token differs, so a parcel built for
					// another interface is never read as this one.
					data.enforceInterface(DESCRIPTOR);
					String jabberid = data.readString();
					this.opened(jabberid);
					
					// Only a no-exception marker is written back; none of these calls return a
					// value, and Proxy's readException consumes this marker.
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_messages: {
					data.enforceInterface(DESCRIPTOR);
					String jabberid = data.readString();
					this.messages(jabberid);
					
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_newMessages: {
					data.enforceInterface(DESCRIPTOR);
					String jabberid = data.readString();
					// Reads must follow Proxy.newMessages exactly: the string first, then the int
					// count.
					int cnt = data.readInt();
					this.newMessages(jabberid, cnt);
					
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_statusChanged: {
					data.enforceInterface(DESCRIPTOR);
					String jabberid = data.readString();
					this.statusChanged(jabberid);
					
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_chatStateChanged: {
					data.enforceInterface(DESCRIPTOR);
					String jabberid = data.readString();
					int chatState = data.readInt();
					this.chatStateChanged(jabberid, chatState);
					
					reply.writeNoException();
					return true;
				}
			}
			 
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		/**
		 * Caller-side implementation: each method turns its arguments into a transaction on the
		 * remote binder.
		 */
		private static class Proxy implements IChatCallback {
			private IBinder mRemote;
			
			Proxy (IBinder remote) {
				mRemote = remote;
			}
			
			public IBinder asBinder () {
				return mRemote;
			}
			
			public String getInterfaceDescriptor () {
				return DESCRIPTOR;
			}
			
			@Override
			public void opened (String jabberid) throws RemoteException {
				// Both parcels come from a pool and are recycled in finally, even when transact or
				// readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(jabberid);
					// Flags 0 make the call synchronous, so the caller blocks until the remote
					// opened() returns.
					mRemote.transact(TRANSACTION_opened, _data, _reply, 0);
					// Rethrows on the caller's side an exception the remote handler reported in
					// the reply.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public void messages (String jabberid) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(jabberid);
					mRemote.transact(TRANSACTION_messages, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}	
			}
			
			@Override
			public void newMessages (String jabberid, int cnt) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(jabberid);
					_data.writeInt(cnt);
					mRemote.transact(TRANSACTION_newMessages, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}	
			}
			
			@Override
			public void statusChanged (String jabberid) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(jabberid);
					mRemote.transact(TRANSACTION_statusChanged, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}	
			}
			
			@Override
			public void chatStateChanged(String jabberid, int chatState) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(jabberid);
					// Written after the string to match the read order in the chatStateChanged
					// case of onTransact.
					_data.writeInt(chatState);
					mRemote.transact(TRANSACTION_chatStateChanged, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}	
			}
		}
		
	}
	
	public void opened (String jabberid) throws RemoteException;
	public void messages (String jabberid) throws RemoteException;
	public void newMessages (String jabberid, int cnt) throws RemoteException;
	public void statusChanged (String jabberid) throws RemoteException;
	public void chatStateChanged (String jabberid, int chatState) throws RemoteException;
}
