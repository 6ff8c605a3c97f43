/*
 * Runs JabberService logged in as alice, with bob on a Smack client in rooms at
 * conference.localhost, and drives the MUC, ChatActivity and MUCView screens. bobJoins connects
 * bob, joins or creates a room and keeps his last room message in received. muc() binds with data
 * "muc" to reach the service's IMUCConnection. join fills the MUC form and clicks join, returning
 * the toast text or null when the screen finishes without one. stop in @After disconnects bob if
 * present and destroys the service, so every test must log in first.
 */
package net.valvoza.jabiru.service;

import static net.valvoza.jabiru.service.Xmpp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.form.FillableForm;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import net.valvoza.jabiru.R;
import net.valvoza.jabiru.chat.ChatActivity;
import net.valvoza.jabiru.chat.ChatItem;
import net.valvoza.jabiru.muc.MUC;
import net.valvoza.jabiru.muc.MUCView;

@RunWith(RobolectricTestRunner.class)
public class RoomTest {
	private ServiceController<JabberService> service;
	private XMPPTCPConnection bob;
	/**
	 * Volatile because Smack listeners write it on their own threads while waitFor reads it on the
	 * test thread.
	 */
	private volatile Message received;

	@After
	public void stop() {
		if (bob != null)
			bob.disconnect();
		service.destroy();
	}

	private MultiUserChat bobJoins(String room) throws Exception {
		bob = client("bob", "phone");
		MultiUserChat muc = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(JidCreate.entityBareFrom(room + "@conference.localhost"));
		muc.addMessageListener(message -> received = message);
		muc.createOrJoin(Resourcepart.from("bob"));
		return muc;
	}

	private IMUCConnection muc() {
		return IMUCConnection.Stub.asInterface(service.get().onBind(new Intent().setData(Uri.parse("muc"))));
	}

	private static void fill(MUC screen, String host, String room, String nick, String password) {
		((EditText) screen.findViewById(R.id.muc_host)).setText(host);
		((EditText) screen.findViewById(R.id.muc_room)).setText(room);
		((EditText) screen.findViewById(R.id.muc_nick)).setText(nick);
		((EditText) screen.findViewById(R.id.muc_password)).setText(password);
	}

	private static String join(MUC screen, String host, String room, String nick, String password) {
		fill(screen, host, room, nick, password);
		ShadowToast.reset();
		screen.findViewById(R.id.muc_join).performClick();
		// A successful join finishes the screen without a toast, so join then returns null.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null || screen.isFinishing());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void joinOpensChatAndRefusesBadInput() throws Exception {
		service = login("alice");
		MultiUserChat locked = bobJoins("vault");
		FillableForm form = locked.getConfigurationForm().getFillableForm();
		// bob sets the room secret "pw" through the configuration form, so vault needs a password.
		form.setAnswer("muc#roomconfig_roomsecret", "pw");
		locked.sendConfigurationForm(form);
		MUC screen = Robolectric.buildActivity(MUC.class).setup().get();
		assertEquals("Conference error (Please fill in all fields)", join(screen, "conference.localhost", "", "alice", ""));
		assertEquals("Conference error (Server not found)", join(screen, "nosuch.localhost", "lounge", "alice", ""));
		assertEquals("Conference error (Nickname already in use)", join(screen, "conference.localhost", "vault", "bob", "pw"));
		assertEquals("Conference error (Wrong password)", join(screen, "conference.localhost", "vault", "alice", "nope"));
		// The trailing space in "lounge " is accepted, and the chat opens on the trimmed room jid.
		assertNull(join(screen, "conference.localhost", "lounge ", "alice", ""));
		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("lounge@conference.localhost", chat.getDataString());
		// The room is saved to preferences; waiting for that lets the next screen show the saved
		// nick.
		waitFor(() -> "lounge".equals(PreferenceManager.getDefaultSharedPreferences(app()).getString("muc_room", "")));
		MUC again = Robolectric.buildActivity(MUC.class).setup().get();
		assertEquals("alice", ((EditText) again.findViewById(R.id.muc_nick)).getText().toString());
		assertEquals("Conference error (Already joined)", join(again, "conference.localhost", "lounge", "alice", ""));
	}

	@Test
	public void bookmarksAddSelectRemove() {
		service = login("alice");
		MUC screen = Robolectric.buildActivity(MUC.class).setup().get();
		Spinner bookmarks = screen.findViewById(R.id.muc_bookmarks);
		// The spinner starts with one entry, becomes two after the add and goes back to one after
		// the remove.
		waitFor(() -> bookmarks.getCount() == 1);
		fill(screen, "conference.localhost", "club", "ally", "");
		screen.findViewById(R.id.muc_bookmark_add).performClick();
		waitFor(() -> bookmarks.getCount() == 2);
		assertEquals("club@conference.localhost (ally)", bookmarks.getItemAtPosition(1));
		fill(screen, "", "", "", "");
		// Selecting 0 then 1 makes the selection change, so the listener fills the cleared fields
		// from the club bookmark.
		bookmarks.setSelection(0);
		bookmarks.setSelection(1);
		waitFor(() -> "club".equals(((EditText) screen.findViewById(R.id.muc_room)).getText().toString()));
		assertEquals("ally", ((EditText) screen.findViewById(R.id.muc_nick)).getText().toString());
		screen.findViewById(R.id.muc_bookmark_remove).performClick();
		waitFor(() -> bookmarks.getCount() == 1);
	}

	@Test
	public void roomChatShowsNicksHighlightsAndLeaving() throws Exception {
		service = login("alice");
		// join through the binder returns 0 when it succeeds.
		assertEquals(0, muc().join("conference.localhost", "talk", "alice", ""));
		MultiUserChat room = bobJoins("talk");
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().setData(Uri.parse("talk@conference.localhost"))).setup().get();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_mucview).getVisibility());
		room.sendMessage("hello all");
		room.sendMessage("hi alice");
		// the own join comes first: "alice joined the room"
		waitFor(() -> chat.getListAdapter().getCount() == 4);
		assertEquals("bob joined the room", ((ChatItem) chat.getListAdapter().getItem(1)).getBody());
		ChatItem plain = (ChatItem) chat.getListAdapter().getItem(2), named = (ChatItem) chat.getListAdapter().getItem(3);
		assertEquals("bob", plain.getNick());
		assertFalse(plain.isHighlighted());
		// Only the message naming alice, "hi alice", is highlighted.
		assertTrue(named.isHighlighted());
		((EditText) chat.findViewById(R.id.chat_message)).setText("hi bob");
		chat.findViewById(R.id.chat_send).performClick();
		waitFor(() -> received != null && "hi bob".equals(received.getBody()) && chat.getListAdapter().getCount() == 5);
		// Direction 1 marks alice's own message in the room.
		assertEquals(1, ((ChatItem) chat.getListAdapter().getItem(4)).getDirection());
		room.leave();
		waitFor(() -> chat.getListAdapter().getCount() == 6);
		assertEquals("bob left the room", ((ChatItem) chat.getListAdapter().getItem(5)).getBody());
		// Join and leave notices use direction 2.
		assertEquals(2, ((ChatItem) chat.getListAdapter().getItem(5)).getDirection());
		chat.findViewById(R.id.chat_mucview).performClick();
		assertEquals(MUCView.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
		chat.findViewById(R.id.chat_close).performClick();
		// Closing the chat leaves the room, which the binder's isConnected then reports false.
		waitFor(() -> !muc().isConnected("talk@conference.localhost"));
	}

	@Test
	public void mucViewListsOccupantsAndSetsTopic() throws Exception {
		service = login("alice");
		assertEquals(0, muc().join("conference.localhost", "view", "alice", ""));
		MultiUserChat room = bobJoins("view");
		// bob's status text "away" with mode dnd is what the occupant row must show.
		room.changeAvailabilityStatus("away", Presence.Mode.dnd);
		MUCView view = Robolectric.buildActivity(MUCView.class, new Intent().setData(Uri.parse("view@conference.localhost"))).setup().get();
		// Each poll clicks refresh and idles the main looper, because the list changes only on a
		// refresh; it ends when both occupants are listed with bob's status text.
		waitFor(() -> {
			view.findViewById(R.id.refresh).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			return view.getListAdapter().getCount() == 2
					&& "away".equals(((TextView) view.getListAdapter().getView(1, null, new FrameLayout(view)).findViewById(R.id.roster_statusmsg)).getText().toString());
		});
		View second = view.getListAdapter().getView(1, null, new FrameLayout(view));
		assertEquals("alice", ((TextView) view.getListAdapter().getView(0, null, new FrameLayout(view)).findViewById(R.id.roster_nick)).getText().toString());
		assertEquals("bob", ((TextView) second.findViewById(R.id.roster_nick)).getText().toString());
		assertEquals(R.drawable.jabber_dnd, shadowOf(((ImageView) second.findViewById(R.id.roster_status)).getDrawable()).getCreatedFromResId());

		((EditText) view.findViewById(R.id.topic)).setText("Plans");
		view.findViewById(R.id.topic_set).performClick();
		// The success toast and the room's subject on bob's side must both show the new topic.
		waitFor(() -> app().getString(R.string.muc_topic_set_ok).equals(ShadowToast.getTextOfLatestToast()) && "Plans".equals(room.getSubject()));
		((EditText) view.findViewById(R.id.topic)).setText("");
		view.findViewById(R.id.refresh).performClick();
		// Refresh refills the topic field from the room's subject.
		assertEquals("Plans", ((EditText) view.findViewById(R.id.topic)).getText().toString());

		view.getListView().performItemClick(second, 1, 1);
		Intent opened = shadowOf(view).getNextStartedActivity();
		// Clicking an occupant opens a chat on the occupant's full room jid.
		assertEquals("view@conference.localhost/bob", opened.getDataString());
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, opened).setup().get();
		received = null;
		// The filter takes only chat-type messages, so bob's groupchat traffic cannot satisfy the
		// wait and "psst" must arrive as a private message.
		bob.addAsyncStanzaListener(stanza -> received = (Message) stanza, stanza -> stanza instanceof Message && ((Message) stanza).getType() == Message.Type.chat);
		((EditText) chat.findViewById(R.id.chat_message)).setText("psst");
		chat.findViewById(R.id.chat_send).performClick();
		waitFor(() -> received != null && "psst".equals(received.getBody()));
	}
}
