/*
 * Shows one conversation and sends into it, keeping the view in step with JabberService. While
 * resumed, the activity binds the chat binder and registers its callback under its own jid, so the
 * service treats that chat as on screen. It then pulls the status and the messages. Callback
 * events are posted to the main thread and filtered by jid before the view refreshes; a message
 * for another chat shows a toast with its unread count. Close asks the service to drop the chat,
 * leaving the room if it is one, and finishes.
 */
package net.valvoza.jabiru.chat;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.jivesoftware.smackx.chatstates.ChatState;

import net.valvoza.jabiru.R;
import net.valvoza.jabiru.muc.MUCUserListAdapter;
import net.valvoza.jabiru.muc.MUCView;
import net.valvoza.jabiru.roster.RosterItem;
import net.valvoza.jabiru.service.IChatConnection;
import net.valvoza.jabiru.service.JabberService;

/**
 * One conversation, named by the intent data: a contact's bare jid, room@service for a room, or
 * room@service/nick for a private chat with an occupant.
 */
public class ChatActivity extends ListActivity {
	/**
	 * Chat name from the intent data. It is passed unchanged to every service call and compared
	 * with the jid of each callback event.
	 */
	private String jabberid;
	private ArrayList<ChatItem> list = new ArrayList<ChatItem>();
	private ChatListAdapter adapter;
	private EditText chat_message;
	private TextView chat_statusmsg;
	/**
	 * Status message of the contact's best resource, kept so the status line can return to it
	 * after a composing notice.
	 */
	private String statusMessage = "";

	private IChatConnection serviceStub;
	private ServiceConnection serviceConnection;
	private Intent serviceIntent;
	private Handler mainHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);

		jabberid = getIntent().getDataString();
		setTitle(jabberid);
		((TextView) findViewById(R.id.chat_name)).setText(jabberid);
		chat_statusmsg = (TextView) findViewById(R.id.chat_statusmsg);
		chat_message = (EditText) findViewById(R.id.chat_message);
		adapter = new ChatListAdapter(this, R.layout.chat_item, R.id.chat_item, list);
		setListAdapter(adapter);

		findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String body = chat_message.getText().toString();
				try {
					// The field is cleared only when the service reports the message sent. An
					// empty body, an unbound service or a refused send keeps the text for another
					// try.
					if (body.length() > 0 && serviceStub != null && serviceStub.sendMessage(jabberid, body))
						chat_message.setText("");
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});

		findViewById(R.id.chat_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Without a bound service the activity still finishes, but the service keeps
					// the chat.
					if (serviceStub != null)
						serviceStub.closeChat(jabberid);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				finish();
			}
		});

		// Hidden until updateStatus learns from the service that this chat is a room.
		findViewById(R.id.chat_mucview).setVisibility(View.GONE);
		findViewById(R.id.chat_mucview).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ChatActivity.this, MUCView.class);
				intent.setData(Uri.parse(jabberid));
				startActivity(intent);
			}
		});

		registerJabberService();
	}

	/**
	 * Replaces the list with the service's copy of the chat; an unknown chat yields an empty list.
	 * Callers check serviceStub before calling.
	 */
	private void updateMessages() {
		try {
			list.clear();
			list.addAll(serviceStub.getMessages(jabberid));
			adapter.notifyDataSetChanged();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void updateStatus() {
		try {
			RosterItem item = serviceStub.getRosterItem(jabberid);
			// A jid with no presence held by the service, such as a room, shows status 0 and no
			// message.
			int status = item == null ? 0 : item.getStatus();
			statusMessage = item == null || item.getStatusMessage() == null ? "" : item.getStatusMessage();
			((ImageView) findViewById(R.id.chat_status)).setImageResource(MUCUserListAdapter.getIconDrawable(status));
			chat_statusmsg.setText(statusMessage);
			findViewById(R.id.chat_mucview).setVisibility(serviceStub.isMUC(jabberid) ? View.VISIBLE : View.GONE);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	// Called on binder threads; the views change on the main thread.
	private final IChatCallback callback = new IChatCallback.Stub() {
		public void opened(final String jid) {
			mainHandler.post(new Runnable() {
				public void run() {
					// opened fires when the service creates the chat, which can happen with the
					// first incoming message, so both status and messages are read again.
					if (jid.equals(jabberid) && serviceStub != null) {
						updateStatus();
						updateMessages();
					}
				}
			});
		}

		public void messages(final String jid) {
			mainHandler.post(new Runnable() {
				public void run() {
					if (jid.equals(jabberid) && serviceStub != null)
						updateMessages();
				}
			});
		}

		// The service counts unread messages only for chats not on screen, and the jid check keeps
		// this chat from toasting. Example: a third unread message from another contact shows that
		// jid followed by " (3)".
		public void newMessages(final String jid, final int cnt) {
			mainHandler.post(new Runnable() {
				public void run() {
					if (!jid.equals(jabberid))
						Toast.makeText(ChatActivity.this, jid + " (" + cnt + ")", Toast.LENGTH_SHORT).show();
				}
			});
		}

		public void statusChanged(final String jid) {
			mainHandler.post(new Runnable() {
				public void run() {
					if (jid.equals(jabberid) && serviceStub != null)
						updateStatus();
				}
			});
		}

		// Compares with the ordinal the service sends. Composing shows the composing text; any
		// other state puts back the saved statusMessage.
		public void chatStateChanged(final String jid, final int chatState) {
			mainHandler.post(new Runnable() {
				public void run() {
					if (jid.equals(jabberid))
						chat_statusmsg.setText(chatState == ChatState.composing.ordinal() ? getString(R.string.composing) : statusMessage);
				}
			});
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering tells the service this chat is no longer on screen, so new lines count as
		// unread and raise notifications again.
		try {
			if (serviceStub != null)
				serviceStub.unregisterCallback(callback);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		serviceStub = null;
		unbindService(serviceConnection);
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindService(serviceIntent, serviceConnection, 0);
	}

	private void registerJabberService() {
		serviceIntent = new Intent(this, JabberService.class);
		serviceIntent.setAction("net.valvoza.jabiru.JABBERSERVICE");
		serviceIntent.setData(Uri.parse("chat"));
		serviceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				serviceStub = IChatConnection.Stub.asInterface(service);
				try {
					// Registering with this chat's jid makes the service clear its unread count
					// and notification, and open the chat if it is new.
					serviceStub.registerCallback(jabberid, callback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// Loads the current state at once; later changes come through the callback.
				updateStatus();
				updateMessages();
			}

			public void onServiceDisconnected(ComponentName name) {
				// The opened, messages and statusChanged events check serviceStub and skip their
				// refresh while it is null.
				serviceStub = null;
			}
		};
	}
}
