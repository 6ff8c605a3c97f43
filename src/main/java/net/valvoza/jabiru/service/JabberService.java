/*
 * Keeps one XMPP connection, built from the account preferences, together with the state the
 * screens read: open chats, unread counts, presence per contact, joined rooms and registered
 * callbacks. onStartCommand logs in on a new thread. Smack listeners on connection threads feed
 * addMessage and the roster items, which update the maps under their own locks and push events to
 * every callback through notifyCallbacks. onBind hands out one of three binders by the intent
 * data, and their methods run on binder threads against the same maps. Screen-off and screen-on
 * broadcasts drive an auto-away presence that is undone when the screen comes back.
 */
package net.valvoza.jabiru.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocketFactory;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.bookmarks.BookmarkManager;
import org.jivesoftware.smackx.bookmarks.BookmarkedConference;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import net.valvoza.jabiru.R;
import net.valvoza.jabiru.chat.ChatActivity;
import net.valvoza.jabiru.chat.ChatItem;
import net.valvoza.jabiru.chat.IChatCallback;
import net.valvoza.jabiru.history.HistoryHelper;
import net.valvoza.jabiru.muc.ConferenceItem;
import net.valvoza.jabiru.muc.MUCUser;
import net.valvoza.jabiru.roster.RosterItem;

/**
 * Holds the XMPP connection of the active account. Started by the launcher's Connect, it logs in
 * on its own thread; activities bind it with the intent data "status", "chat" or "muc".
 */
public class JabberService extends Service {

	private SharedPreferences sp;
	/**
	 * Created on the main thread; toasts and the auto-away timer run through it.
	 */
	private Handler mainHandler = new Handler();
	/**
	 * volatile because the login thread sets it while binder threads and the main thread read it.
	 * It is assigned only after login and the roster load have succeeded.
	 */
	private volatile XMPPTCPConnection connection;
	/**
	 * Bare jid of the account, set together with connection. forwardMessages looks up the
	 * account's own resources under it.
	 */
	private String ownJid;
	// own presence: status code (1 chat .. 5 dnd), message, priority
	private int status = 2;
	private String statusMessage = "";
	private int priority = 0;
	// presence saved while auto-away is applied, status 0 when it is not
	private int awayStatus = 0;
	private String awayMessage;

	/**
	 * Maps a chat name to its lines. Every access synchronizes on the map itself; the keys are
	 * bare jids, room jids or occupant full jids.
	 */
	private final HashMap<String, ArrayList<ChatItem>> chats = new HashMap<String, ArrayList<ChatItem>>();
	/**
	 * Unread count per chat that no screen shows. The entry is removed when a screen registers for
	 * the chat or closes it.
	 */
	private final HashMap<String, Integer> unread = new HashMap<String, Integer>();
	/**
	 * Presence holders created on first use by rosterItem, also for jids that are not in the
	 * server roster.
	 */
	private final HashMap<String, RosterItem> roster = new HashMap<String, RosterItem>();
	/**
	 * Joined rooms keyed by room jid. The map is concurrent so listener and binder threads can
	 * check membership without a lock.
	 */
	private final ConcurrentHashMap<String, MultiUserChat> mucs = new ConcurrentHashMap<String, MultiUserChat>();
	/**
	 * Each callback is keyed by its binder. Guarded by this map's lock together with
	 * callbackChats.
	 */
	private final HashMap<IBinder, IChatCallback> callbacks = new HashMap<IBinder, IChatCallback>();
	// the chat each callback shows on screen
	private final HashMap<IBinder, String> callbackChats = new HashMap<IBinder, String>();

	@Override
	public void onCreate() {
		super.onCreate();
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Screen-off and screen-on are delivered only to receivers registered in code, as this one
		// is.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenReceiver, filter);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
				new NotificationChannel("messages", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Prevents a second login when the service is started again while a connection is held.
		if (connection == null) {
			new Thread() {
				public void run() {
					connect();
				}
			}.start();
		}
		// START_STICKY asks the system to recreate the service after it is killed, which calls
		// onStartCommand again and logs in anew.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the pending auto-away task keeps it from running against a stopped service.
		unregisterReceiver(screenReceiver);
		mainHandler.removeCallbacks(autoAwayTask);
		if (connection != null) {
			connection.disconnect();
			// Cleared so that isLogged turns false for any binder call that still arrives.
			connection = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		String data = intent.getDataString();
		// Each screen binds with its own data string. Anything else, including no data, gets the
		// status binder.
		if ("muc".equals(data))
			return mucBinder;
		if ("chat".equals(data))
			return chatBinder;
		return statusBinder;
	}

	// connection

	private void connect() {
		try {
			// An empty or malformed account jid throws here and ends in the generic failure toast.
			EntityBareJid jid = JidCreate.entityBareFrom(sp.getString("account_jabberid", ""));
			// setSendPresence(false) keeps login from announcing presence, so the own presence is
			// sent later with the saved status, message and priority.
			XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder()
					.setXmppDomain(jid.asDomainBareJid())
					.setUsernameAndPassword(jid.getLocalpart(), sp.getString("account_password", ""))
					.setResource(sp.getString("account_resource", "Jabiru"))
					.setPort(Integer.parseInt(sp.getString("account_port", "5222")))
					.setCompressionEnabled(sp.getBoolean("account_compression", false))
					.setSendPresence(false);
			String host = sp.getString("account_host", "");
			// With no host set, Smack looks up the server for the domain.
			if (host.length() > 0)
				config.setHostAddressByNameOrIp(host);
			String security = sp.getString("account_security", "enabled");
			// Any value other than required or disabled, including the default "enabled", means
			// TLS if the server offers it.
			config.setSecurityMode(security.equals("required") ? SecurityMode.required
					: security.equals("disabled") ? SecurityMode.disabled : SecurityMode.ifpossible);
			// legacy SSL: the socket is TLS from the start, so there is no STARTTLS to negotiate
			if (sp.getBoolean("account_legacyssl", false)) {
				config.setSocketFactory(SSLSocketFactory.getDefault());
				config.setSecurityMode(SecurityMode.disabled);
			}

			XMPPTCPConnection conn = new XMPPTCPConnection(config.build());
			// Sync listeners run in stanza order on the connection's thread, so a contact's
			// messages and presence are handled in the order they arrive.
			conn.addSyncStanzaListener(messageListener, MessageTypeFilter.NORMAL_OR_CHAT);
			conn.addSyncStanzaListener(presenceListener, StanzaTypeFilter.PRESENCE);
			MultiUserChatManager.getInstanceFor(conn).addInvitationListener(invitationListener);
			// loaded once, below, before the own presence goes out
			Roster.getInstanceFor(conn).setRosterLoadedAtLogin(false);
			conn.connect();
			conn.login();
			// the roster is there before the contacts' presence that the own presence brings
			Roster.getInstanceFor(conn).reloadAndWait();
			// Published only now, so isLogged and the binders see a logged-in connection whose
			// roster is already loaded.
			connection = conn;
			ownJid = jid.toString();

			status = Integer.parseInt(sp.getString("status_status", "2"));
			statusMessage = sp.getString("status_message", "");
			// An empty or non-numeric priority falls back to 0.
			try {
				priority = Integer.parseInt(sp.getString("status_priority", ""));
			} catch (NumberFormatException e) {
				priority = 0;
			}
			sendPresence();
			toast(R.string.toast_connect_ok);
			// The own jid as subject tells open screens that the connection state changed; the
			// launcher reloads its roster on it.
			notifyCallbacks(callback -> callback.statusChanged(ownJid));
		} catch (SASLErrorException e) {
			toast(R.string.toast_connect_fail_login);
		} catch (SmackException.ConnectionException e) {
			toast(R.string.toast_connect_fail_host);
		} catch (Exception e) {
			e.printStackTrace();
			toast(R.string.toast_connect_fail);
		}
	}

	private boolean isLogged() {
		return connection != null && connection.isAuthenticated();
	}

	private void sendPresence() {
		// Returns silently before login, because the status binder can be called at any time.
		if (!isLogged())
			return;
		try {
			// Presence.Mode lists chat, available, away, xa, dnd: status codes 1 to 5
			connection.sendStanza(new Presence(Presence.Type.available, statusMessage, priority, Presence.Mode.values()[status - 1]));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void toast(final int message) {
		// Posted to the main thread because connect and the listeners call it from other threads.
		mainHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(JabberService.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	// incoming stanzas

	private final StanzaListener messageListener = new StanzaListener() {
		public void processStanza(Stanza stanza) {
			Message message = (Message) stanza;
			// The MUC user extension, when present, is where an invitation is found.
			org.jivesoftware.smackx.muc.packet.MUCUser user = org.jivesoftware.smackx.muc.packet.MUCUser.from(message);
			// an invitation's body is the server's text for clients without invitations
			if (message.getFrom() == null || user != null && user.getInvite() != null)
				return;
			String bare = message.getFrom().asBareJid().toString();
			// in a room, a chat message comes from an occupant: a private chat
			final String jabberid = mucs.containsKey(bare) ? message.getFrom().toString() : bare;
			// A chat state is forwarded as its enum ordinal, which ChatActivity compares with
			// ChatState.composing. One message can carry both a state and a body.
			final ChatStateExtension chatState = (ChatStateExtension) message.getExtension(ChatStateExtension.NAMESPACE);
			if (chatState != null)
				notifyCallbacks(callback -> callback.chatStateChanged(jabberid, chatState.getChatState().ordinal()));
			// received is true, so the line counts as unread when no screen shows the chat. It is
			// logged when the history setting is on.
			if (message.getBody() != null)
				addMessage(jabberid, new ChatItem(message.getBody(), new Date(), null, 0, false), true, sp.getBoolean("application_history", true));
		}
	};

	private final StanzaListener presenceListener = new StanzaListener() {
		public void processStanza(Stanza stanza) {
			Presence presence = (Presence) stanza;
			// Room presence is left to the MultiUserChat objects; only contacts update the roster
			// items.
			if (presence.getFrom() == null || mucs.containsKey(presence.getFrom().asBareJid().toString()))
				return;
			// Errors, subscription requests and probes carry no presence to show.
			if (presence.getType() != Presence.Type.available && presence.getType() != Presence.Type.unavailable)
				return;
			final String bare = presence.getFrom().asBareJid().toString();
			// Unavailable becomes code 0, which makes setPresence drop that resource. For an
			// available presence the code comes from MUCUser's getStatus.
			int code = presence.isAvailable() ? new MUCUser(presence.getFrom().toString(), presence).getStatus() : 0;
			// A presence without a resource is stored under the empty string.
			rosterItem(bare).setPresence(presence.getFrom().getResourceOrEmpty().toString(), code, presence.getPriority(), presence.getStatus());
			notifyCallbacks(callback -> callback.statusChanged(bare));
		}
	};

	private final InvitationListener invitationListener = new InvitationListener() {
		public void invitationReceived(XMPPConnection conn, MultiUserChat room, EntityJid inviter, String reason,
				String password, Message message, org.jivesoftware.smackx.muc.packet.MUCUser.Invite invitation) {
			// a room that hides real jids names the inviter as its occupant: a private chat
			String jabberid = inviter.asBareJid().equals(room.getRoom()) ? inviter.toString() : inviter.asBareJid().toString();
			// Direction 5 marks the line as an invitation. Its body is the room jid, while the
			// notification shows the invitation text instead. The line counts as received but is
			// not logged.
			addMessage(jabberid, new ChatItem(room.getRoom().toString(), new Date(), null, 5, false), true, false);
		}
	};

	private final MessageListener mucMessageListener = new MessageListener() {
		public void processMessage(Message message) {
			// The resource of a room message is the sender's nick. Messages without one, and
			// messages for a room no longer in mucs, are dropped.
			Resourcepart nick = message.getFrom().getResourceOrNull();
			MultiUserChat muc = mucs.get(message.getFrom().asBareJid().toString());
			if (message.getBody() == null || nick == null || muc == null || muc.getNickname() == null)
				return;
			String own = muc.getNickname().toString();
			// Own messages come back as the room's echo and are shown as sent (direction 1).
			// Others are received, and highlighted when the body contains the own nick. Example:
			// nick "ann" highlights "hi ann" but not "hi Ann".
			boolean mine = nick.toString().equals(own);
			// Room lines count as unread only when they are not the user's own, and are logged
			// only when both history settings are on.
			addMessage(message.getFrom().asBareJid().toString(),
					new ChatItem(message.getBody(), new Date(), nick.toString(), mine ? 1 : 0, !mine && message.getBody().contains(own)),
					!mine, sp.getBoolean("application_history", true) && sp.getBoolean("application_historymuc", true));
		}
	};

	private final ParticipantStatusListener participantListener = new ParticipantStatusListener() {
		public void joined(EntityFullJid participant) {
			roomEvent(participant, R.string.muc_joined);
		}

		public void left(EntityFullJid participant) {
			roomEvent(participant, R.string.muc_left);
		}
	};

	private void roomEvent(EntityFullJid participant, int text) {
		// Join and leave lines use direction 2, are filed under the room jid, and are neither
		// counted unread nor logged.
		addMessage(participant.asBareJid().toString(),
				new ChatItem(participant.getResourcepart() + " " + getString(text), new Date(), null, 2, false), false, false);
	}

	// chats

	private RosterItem rosterItem(String jabberid) {
		// Lookup and insert happen under one lock, so two threads never create two items for one
		// jid.
		synchronized (roster) {
			RosterItem item = roster.get(jabberid);
			if (item == null) {
				item = new RosterItem(jabberid);
				roster.put(jabberid, item);
			}
			return item;
		}
	}

	private ArrayList<ChatItem> chat(final String jabberid) {
		ArrayList<ChatItem> items;
		synchronized (chats) {
			items = chats.get(jabberid);
			// An existing chat causes no event. A new chat is created under the lock, and opened
			// is sent after the lock is released, so callbacks never run while chats is held.
			if (items != null)
				return items;
			items = new ArrayList<ChatItem>();
			chats.put(jabberid, items);
		}
		notifyCallbacks(callback -> callback.opened(jabberid));
		return items;
	}

	private void addMessage(final String jabberid, ChatItem item, boolean received, boolean log) {
		ArrayList<ChatItem> items = chat(jabberid);
		synchronized (chats) {
			// items is the list stored in chats, so the lock keeps getMessages from copying it in
			// the middle of an add.
			items.add(item);
		}
		if (log)
			HistoryHelper.logMessage(jabberid, null, item.getDirection(), item.getTime(), item.getBody());
		notifyCallbacks(callback -> callback.messages(jabberid));

		// Counts unread lines only for received lines in chats no screen has registered for.
		// Example: two messages from a contact while only the launcher is bound give counts 1 then
		// 2, and each raises a newMessages event.
		if (received && !onScreen(jabberid)) {
			final int count;
			synchronized (unread) {
				count = unread.containsKey(jabberid) ? unread.get(jabberid) + 1 : 1;
				unread.put(jabberid, count);
			}
			notifyCallbacks(callback -> callback.newMessages(jabberid, count));
			// Rooms raise no notification. Contacts and private occupant chats do, with the
			// invitation text for direction 5.
			if (!mucs.containsKey(jabberid))
				notifyMessage(jabberid, item.getDirection() == 5 ? getString(R.string.chat_invitation) : item.getBody());
		}
	}

	private boolean onScreen(String jabberid) {
		synchronized (callbacks) {
			// Read under the callbacks lock because registerCallback and unregisterCallback change
			// both maps under it.
			return callbackChats.containsValue(jabberid);
		}
	}

	private void notifyMessage(String jabberid, String body) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, ChatActivity.class);
		intent.setData(Uri.parse(jabberid));
		// The request code and the notification id are both the jid's hash. Each chat therefore
		// has one notification, which later messages replace and registerCallback cancels.
		Notification.Builder builder = new Notification.Builder(this, "messages")
				.setSmallIcon(R.drawable.icon_message)
				.setContentTitle(jabberid)
				.setContentText(body)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, jabberid.hashCode(), intent,
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		// The light is on for 500 ms and off for 2000 ms, in the colour from the settings.
		if (sp.getBoolean("application_pulse", true))
			builder.setLights(sp.getInt("application_pulsecolor", Color.rgb(0, 255, 0)), 500, 2000);
		nm.notify(jabberid.hashCode(), builder.build());
	}

	private interface CallbackCall {
		void call(IChatCallback callback) throws RemoteException;
	}

	private void notifyCallbacks(CallbackCall call) {
		ArrayList<IChatCallback> list;
		synchronized (callbacks) {
			// Copies the callbacks under the lock and calls them outside it, so a slow callback
			// does not hold up registration and a failing one does not stop the rest.
			list = new ArrayList<IChatCallback>(callbacks.values());
		}
		for (IChatCallback callback : list) {
			try {
				call.call(callback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	// auto-away

	private final Runnable autoAwayTask = new Runnable() {
		public void run() {
			// Runs only when logged in, and, when the online-only setting is on, only from status
			// 2. It saves the present presence so that screen-on can put it back.
			if (isLogged() && (!sp.getBoolean("status_autoaway_online", false) || status == 2)) {
				awayStatus = status;
				awayMessage = statusMessage;
				status = Integer.parseInt(sp.getString("status_autoaway_status", "3"));
				statusMessage = sp.getString("status_autoaway_message", "AutoStatus (idle)");
				sendPresence();
			}
		}
	};

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				// The delay is the setting in minutes: the default 5 gives 300000 ms.
				if (sp.getBoolean("status_autoaway_active", false))
					mainHandler.postDelayed(autoAwayTask, 60000L * Integer.parseInt(sp.getString("status_autoaway_time", "5")));
			} else {
				// Any other action, here screen-on, cancels a pending auto-away and restores the
				// saved presence if auto-away ran.
				mainHandler.removeCallbacks(autoAwayTask);
				if (awayStatus != 0) {
					status = awayStatus;
					statusMessage = awayMessage;
					awayStatus = 0;
					sendPresence();
				}
			}
		}
	};

	// binders

	private final IStatusConnection.Stub statusBinder = new IStatusConnection.Stub() {
		public int getTimeOfLastPacket() {
			XMPPTCPConnection conn = connection;
			if (conn == null || !conn.isConnected())
				return -1;
			// Time since the last received stanza, cut to whole seconds: 90500 ms gives 90.
			return (int) ((System.currentTimeMillis() - conn.getLastStanzaReceived()) / 1000);
		}

		public void setStatus(int code) {
			// Stored even when not logged in, in which case sendPresence does nothing. The next
			// login reads status from preferences instead.
			status = code;
			sendPresence();
		}

		public void setStatusMessage(String message) {
			statusMessage = message;
			sendPresence();
		}

		public void setPriority(int value) {
			priority = value;
			sendPresence();
		}

		public void forwardMessages() {
			if (!isLogged()) {
				toast(R.string.toast_forward_error);
				return;
			}
			// The roster item of the own bare jid holds the account's online resources, filled by
			// presenceListener. The current resource is removed so that nothing is sent to this
			// client.
			List<String> resources = rosterItem(ownJid).getResources();
			resources.remove(connection.getUser().getResourcepart().toString());
			ArrayList<String> messages = new ArrayList<String>();
			synchronized (chats) {
				synchronized (unread) {
					// Walks each unread chat from its end, collecting as many received lines as
					// the count and inserting each at the front, so a chat's lines stay oldest
					// first. Example: count 2 over received A, sent B, received C collects A then
					// C.
					for (String jabberid : unread.keySet()) {
						ArrayList<ChatItem> items = chats.get(jabberid);
						// the unread ones are the last received items of the chat
						for (int i = items.size() - 1, n = unread.get(jabberid); i >= 0 && n > 0; i--) {
							if (items.get(i).getDirection() == 0) {
								messages.add(0, jabberid + ": " + items.get(i).getBody());
								n--;
							}
						}
					}
				}
			}
			// Nothing is sent when there is no other resource or no unread line.
			if (resources.isEmpty() || messages.isEmpty()) {
				toast(R.string.toast_forward_none);
				return;
			}
			try {
				// Each unread line goes as a separate chat message to every other resource.
				for (String resource : resources) {
					for (String body : messages) {
						Message message = new Message(JidCreate.from(ownJid + "/" + resource), Message.Type.chat);
						message.setBody(body);
						connection.sendStanza(message);
					}
				}
				toast(R.string.toast_forward_sent);
			} catch (Exception e) {
				toast(R.string.toast_forward_error);
			}
		}
	};

	private final IChatConnection.Stub chatBinder = new IChatConnection.Stub() {
		public void registerCallback(String jabberid, IChatCallback callback) {
			synchronized (callbacks) {
				// Keyed by binder so that unregisterCallback, which receives a different wrapper,
				// finds the entry.
				callbacks.put(callback.asBinder(), callback);
				callbackChats.put(callback.asBinder(), jabberid);
			}
			// A chat screen opens its chat: the unread count and the notification go, and chat
			// creates the chat if needed. Creating it sends opened, including to the callback just
			// registered.
			if (jabberid != null) {
				synchronized (unread) {
					unread.remove(jabberid);
				}
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(jabberid.hashCode());
				chat(jabberid);
			}
		}

		public void unregisterCallback(IChatCallback callback) {
			synchronized (callbacks) {
				callbacks.remove(callback.asBinder());
				callbackChats.remove(callback.asBinder());
			}
		}

		public List<ChatItem> getMessages(String jabberid) {
			synchronized (chats) {
				// Returns a copy, so the caller's list does not change as messages arrive.
				return chats.containsKey(jabberid) ? new ArrayList<ChatItem>(chats.get(jabberid)) : new ArrayList<ChatItem>();
			}
		}

		public boolean sendMessage(String jabberid, String body) {
			if (!isLogged())
				return false;
			try {
				MultiUserChat muc = mucs.get(jabberid);
				if (muc != null) {
					// the room echoes the message, and the echo adds the line
					muc.sendMessage(body);
					return true;
				}
				// A contact or private occupant chat: the line is added as sent (direction 1) and
				// is not counted unread.
				Message message = new Message(JidCreate.from(jabberid), Message.Type.chat);
				message.setBody(body);
				connection.sendStanza(message);
				addMessage(jabberid, new ChatItem(body, new Date(), null, 1, false), false, sp.getBoolean("application_history", true));
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		public void closeChat(String jabberid) {
			synchronized (chats) {
				// Drops the lines and the count; a later message opens the chat anew.
				chats.remove(jabberid);
			}
			synchronized (unread) {
				unread.remove(jabberid);
			}
			final MultiUserChat muc = mucs.remove(jabberid);
			if (muc != null) {
				// Leaving a room waits on the server, so it runs on its own thread and the binder
				// call returns at once.
				new Thread() {
					public void run() {
						try {
							muc.leave();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		}

		public List<RosterItem> getRoster() {
			if (!isLogged())
				return null;
			ArrayList<RosterItem> items = new ArrayList<RosterItem>();
			// Builds the list from the server roster entries, each paired with its presence
			// holder. A contact without presence so far gets a fresh, empty item.
			for (RosterEntry entry : Roster.getInstanceFor(connection).getEntries())
				items.add(rosterItem(entry.getJid().toString()));
			return items;
		}

		public RosterItem getRosterItem(String jabberid) {
			synchronized (roster) {
				// Returns null for a jid never seen in presence or in the roster list.
				return roster.get(jabberid);
			}
		}

		public boolean isMUC(String jabberid) {
			return mucs.containsKey(jabberid);
		}
	};

	private final IMUCConnection.Stub mucBinder = new IMUCConnection.Stub() {
		public int join(String service, String room, String nick, String password) {
			// Return codes: 0 joined, 1 missing field, 2 other failure, 3 nick conflict, 4 not
			// authorized.
			if (service.length() == 0 || room.length() == 0 || nick.length() == 0)
				return 1;
			String mid = room + "@" + service;
			try {
				MultiUserChat muc = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(mid));
				MucEnterConfiguration.Builder enter = muc.getEnterConfigurationBuilder(Resourcepart.from(nick));
				if (password.length() > 0)
					enter.withPassword(password);
				// listeners are kept in sets, so joining the same room again adds none twice
				muc.addMessageListener(mucMessageListener);
				muc.addParticipantStatusListener(participantListener);
				// Put in mucs before joining so the room's first messages and presence already
				// count as room traffic; removed again on failure.
				mucs.put(mid, muc);
				MultiUserChat.MucCreateConfigFormHandle created = muc.createOrJoin(enter.build());
				// A newly created room is made instant with default settings, so others can enter
				// it.
				if (created != null)
					created.makeInstant();
				return 0;
			} catch (XMPPException.XMPPErrorException e) {
				mucs.remove(mid);
				StanzaError.Condition condition = e.getStanzaError().getCondition();
				return condition == StanzaError.Condition.conflict ? 3 : condition == StanzaError.Condition.not_authorized ? 4 : 2;
			} catch (Exception e) {
				mucs.remove(mid);
				return 2;
			}
		}

		public boolean hasBookmarkSupport() {
			try {
				return isLogged() && BookmarkManager.getBookmarkManager(connection).isSupported();
			} catch (Exception e) {
				return false;
			}
		}

		public List<ConferenceItem> getBookmarks() {
			try {
				ArrayList<ConferenceItem> items = new ArrayList<ConferenceItem>();
				// Each bookmark is split back into service and room; a missing nick becomes an
				// empty string.
				for (BookmarkedConference conference : BookmarkManager.getBookmarkManager(connection).getBookmarkedConferences()) {
					items.add(new ConferenceItem(conference.getJid().getDomain().toString(), conference.getJid().getLocalpart().toString(),
							conference.getNickname() == null ? "" : conference.getNickname().toString(), conference.getPassword()));
				}
				return items;
			} catch (Exception e) {
				// Returns null on failure, unlike the empty list returned when there are no
				// bookmarks.
				return null;
			}
		}

		public boolean addBookmark(String service, String room, String nick, String password) {
			try {
				// The room jid also serves as the bookmark name. Auto-join is off, and an empty
				// nick is stored as none.
				BookmarkManager.getBookmarkManager(connection).addBookmarkedConference(room + "@" + service,
						JidCreate.entityBareFrom(room + "@" + service), false, nick.length() > 0 ? Resourcepart.from(nick) : null, password);
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		public boolean removeBookmark(String service, String room) {
			try {
				BookmarkManager.getBookmarkManager(connection).removeBookmarkedConference(JidCreate.entityBareFrom(room + "@" + service));
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		public List<MUCUser> getUsers(String mid) {
			MultiUserChat muc = mucs.get(mid);
			if (muc == null)
				return null;
			ArrayList<MUCUser> users = new ArrayList<MUCUser>();
			// Each occupant is sent with its full room jid and its presence.
			for (EntityFullJid occupant : muc.getOccupants())
				users.add(new MUCUser(occupant.toString(), muc.getOccupantPresence(occupant)));
			return users;
		}

		public String getTopic(String mid) {
			MultiUserChat muc = mucs.get(mid);
			return muc == null ? null : muc.getSubject();
		}

		public boolean setTopic(String mid, String topic) {
			try {
				// An unknown room throws here and, like a refusal from the server, returns false.
				mucs.get(mid).changeSubject(topic);
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		public boolean isConnected(String mid) {
			MultiUserChat muc = mucs.get(mid);
			return muc != null && muc.isJoined();
		}

		public boolean isLogged() {
			return JabberService.this.isLogged();
		}
	};
}
