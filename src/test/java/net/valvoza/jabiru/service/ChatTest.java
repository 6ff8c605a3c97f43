/*
 * Runs JabberService logged in as alice, with a Smack client as her partner, and checks what the
 * app's screens show. connect starts both, and the partner's listener keeps the body of the last
 * message it receives in received. stop in @After disconnects the partner and destroys the
 * service, so every test must call connect first. The tests cover the roster row, messages both
 * ways with history, presence and typing, the order of a burst, notifications for a closed chat,
 * and an invitation that opens the MUC screen.
 */
package net.valvoza.jabiru.service;

import static net.valvoza.jabiru.service.Xmpp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import net.valvoza.jabiru.Jabiru;
import net.valvoza.jabiru.R;
import net.valvoza.jabiru.chat.ChatActivity;
import net.valvoza.jabiru.chat.ChatItem;
import net.valvoza.jabiru.history.HistoryActivity;
import net.valvoza.jabiru.muc.MUC;
import net.valvoza.jabiru.roster.RosterItem;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private ServiceController<JabberService> service;
	private XMPPTCPConnection partner;
	/**
	 * Volatile because the Smack listener writes it on its own thread while waitFor reads it on
	 * the test thread.
	 */
	private volatile String received;

	@After
	public void stop() {
		partner.disconnect();
		service.destroy();
	}

	/**
	 * The service always logs in as alice; user names only the partner, whose resource is "phone".
	 */
	private void connect(String user) throws Exception {
		service = login("alice");
		partner = client(user, "phone");
		// The filter passes only Message stanzas, and a message without a body, such as a typing
		// notice, sets received to null.
		partner.addAsyncStanzaListener(stanza -> received = ((Message) stanza).getBody(), stanza -> stanza instanceof Message);
	}

	private void send(Message message) throws Exception {
		// Addressed to alice's full jid with the Jabiru resource, which is the resource the app's
		// own connection uses.
		message.setTo(JidCreate.from("alice@localhost/Jabiru"));
		message.setType(Message.Type.chat);
		partner.sendStanza(message);
	}

	private static ChatActivity chat(String jabberid) {
		return Robolectric.buildActivity(ChatActivity.class, new Intent().setData(Uri.parse(jabberid))).setup().get();
	}

	private static String text(ChatActivity chat, int id) {
		return ((TextView) chat.findViewById(id)).getText().toString();
	}

	@Test
	public void rosterShowsPartnerAndOpensChat() throws Exception {
		friends("alice", "bob");
		connect("bob");
		partner.sendStanza(new Presence(Presence.Type.available, "out", 0, Presence.Mode.away));
		Jabiru launcher = Robolectric.buildActivity(Jabiru.class).setup().get();
		// The Presence arguments are type, status text, priority and mode, and getStatus 3 is what
		// the away mode shows up as.
		waitFor(() -> launcher.getListAdapter().getCount() == 1 && ((RosterItem) launcher.getListAdapter().getItem(0)).getStatus() == 3);
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.layout_online).getVisibility());
		assertEquals("alice@localhost", ((TextView) launcher.findViewById(R.id.roster_title)).getText().toString());
		// A new FrameLayout parent and a null convert view make the adapter build a fresh row.
		View row = launcher.getListAdapter().getView(0, null, new FrameLayout(launcher));
		assertEquals("bob@localhost", ((TextView) row.findViewById(R.id.roster_nick)).getText().toString());
		assertEquals("out", ((TextView) row.findViewById(R.id.roster_statusmsg)).getText().toString());
		assertEquals(R.drawable.jabber_away, shadowOf(((ImageView) row.findViewById(R.id.roster_status)).getDrawable()).getCreatedFromResId());
		launcher.getListView().performItemClick(row, 0, 0);
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("bob@localhost", opened.getDataString());
		// After menu item Menu.FIRST + 1, the offline layout is visible.
		shadowOf(launcher).clickMenuItem(android.view.Menu.FIRST + 1);
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.layout_offline).getVisibility());
	}

	@Test
	public void messagesBothWaysAndHistory() throws Exception {
		// History is written only with storage mounted and application_history switched on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		connect("carol");
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("application_history", true).commit();
		ChatActivity chat = chat("carol@localhost");
		Message message = new Message();
		message.setBody("hi alice");
		send(message);
		waitFor(() -> chat.getListAdapter().getCount() == 1);
		assertEquals("hi alice", ((ChatItem) chat.getListAdapter().getItem(0)).getBody());
		// Pressing send with an empty field adds no row.
		chat.findViewById(R.id.chat_send).performClick();
		assertEquals(1, chat.getListAdapter().getCount());
		((EditText) chat.findViewById(R.id.chat_message)).setText("hi carol");
		chat.findViewById(R.id.chat_send).performClick();
		waitFor(() -> "hi carol".equals(received) && chat.getListAdapter().getCount() == 2);
		// Direction 1 marks alice's own message, and the input field is cleared after sending.
		assertEquals(1, ((ChatItem) chat.getListAdapter().getItem(1)).getDirection());
		assertEquals("", text(chat, R.id.chat_message));

		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, new Intent().setData(Uri.parse("carol@localhost"))).setup().get();
		// The history has three rows; the two bodies may come in either order among the first two,
		// and the third row is not checked.
		waitFor(() -> history.getListView().getAdapter() != null && history.getListView().getAdapter().getCount() == 3);
		String bodies = ((ChatItem) history.getListView().getAdapter().getItem(0)).getBody() + ((ChatItem) history.getListView().getAdapter().getItem(1)).getBody();
		assertTrue(bodies, bodies.contains("hi alice") && bodies.contains("hi carol"));
	}

	@Test
	public void partnerStatusAndTypingShow() throws Exception {
		friends("alice", "bob");
		connect("bob");
		ChatActivity chat = chat("bob@localhost");
		partner.sendStanza(new Presence(Presence.Type.available, "busy", 0, Presence.Mode.dnd));
		waitFor(() -> "busy".equals(text(chat, R.id.chat_statusmsg)));
		assertEquals(R.drawable.jabber_dnd, shadowOf(((ImageView) chat.findViewById(R.id.chat_status)).getDrawable()).getCreatedFromResId());
		Message typing = new Message();
		// A message holding only the composing chat state puts the composing string in place of
		// the status message.
		typing.addExtension(new ChatStateExtension(ChatState.composing));
		send(typing);
		waitFor(() -> app().getString(R.string.composing).equals(text(chat, R.id.chat_statusmsg)));
		chat.findViewById(R.id.chat_close).performClick();
		assertTrue(chat.isFinishing());
	}

	@Test
	public void burstShowsInOrderSent() throws Exception {
		friends("alice", "bob");
		connect("bob");
		ChatActivity chat = chat("bob@localhost");
		// chat, available, away, xa, dnd twice: the last is dnd
		for (int i = 0; i < 10; i++)
			partner.sendStanza(new Presence(Presence.Type.available, "now " + Presence.Mode.values()[i % 5], 0, Presence.Mode.values()[i % 5]));
		// The 30 messages follow the ten presences, and each row must keep its sending index; the
		// status line shows the last presence, and the dnd mode's name gives "now dnd".
		for (int i = 0; i < 30; i++) {
			Message message = new Message();
			message.setBody("line " + i);
			send(message);
		}
		waitFor(() -> chat.getListAdapter().getCount() == 30);
		for (int i = 0; i < 30; i++)
			assertEquals("line " + i, ((ChatItem) chat.getListAdapter().getItem(i)).getBody());
		assertEquals("now dnd", text(chat, R.id.chat_statusmsg));
	}

	@Test
	public void messageToClosedChatNotifies() throws Exception {
		connect("bob");
		// With no chat screen open, the incoming message notifies, and the pulsecolor preference
		// becomes the notification's LED colour.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("application_pulsecolor", 0xff102030).commit();
		NotificationManager nm = (NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		Message message = new Message();
		message.setBody("ping");
		send(message);
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(0xff102030, notification.ledARGB);
		assertEquals(R.drawable.icon_message, notification.getSmallIcon().getResId());
		// The content intent reopens the chat with bob's jid as its data.
		assertEquals("bob@localhost", shadowOf(notification.contentIntent).getSavedIntent().getDataString());

		nm.cancelAll();
		// With application_pulse off, a second message still notifies but without
		// FLAG_SHOW_LIGHTS.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("application_pulse", false).commit();
		send(message);
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		assertEquals(0, shadowOf(nm).getAllNotifications().get(0).flags & Notification.FLAG_SHOW_LIGHTS);
	}

	@Test
	public void invitationOpensMUC() throws Exception {
		connect("bob");
		MultiUserChat room = MultiUserChatManager.getInstanceFor(partner).getMultiUserChat(JidCreate.entityBareFrom("party@conference.localhost"));
		// bob creates or joins the room, then invites alice with the reason "come".
		room.createOrJoin(Resourcepart.from("bob"));
		room.invite(JidCreate.entityBareFrom("alice@localhost"), "come");
		// the room hides real jids, so it names bob as its occupant
		ChatActivity chat = chat("party@conference.localhost/bob");
		waitFor(() -> chat.getListAdapter().getCount() == 1);
		// Direction 5 marks the invitation row; its text ends with the room jid and carries a
		// clickable span.
		assertEquals(5, ((ChatItem) chat.getListAdapter().getItem(0)).getDirection());
		TextView row = (TextView) chat.getListAdapter().getView(0, null, chat.getListView());
		assertTrue(row.getText().toString().endsWith("Invitation to party@conference.localhost."));
		((Spanned) row.getText()).getSpans(0, row.length(), ClickableSpan.class)[0].onClick(row);
		// The span starts the MUC screen, which fills in the host and the room name taken from the
		// room jid.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		MUC muc = Robolectric.buildActivity(MUC.class, intent).setup().get();
		assertEquals("conference.localhost", ((TextView) muc.findViewById(R.id.muc_host)).getText().toString());
		assertEquals("party", ((TextView) muc.findViewById(R.id.muc_room)).getText().toString());
		// Leaving the room lets bob's disconnect in stop run without him still in it.
		room.leave();
	}
}
