/*
 * Tests JabberService's connection and status features through its toasts and through a second
 * resource of alice's account that watches the app. connect restarts the service for each account
 * setup and returns the first toast. other() records the latest presence from
 * alice@localhost/Jabiru in seen and the latest message body in forwarded. The tests cover each
 * security mode, a wrong password and a wrong port, the last packet line of About, status
 * settings, forwarding unread messages and auto away while the screen is off.
 */
package net.valvoza.jabiru.service;

import static net.valvoza.jabiru.service.Xmpp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import net.valvoza.jabiru.About;
import net.valvoza.jabiru.settings.StatusSettings;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	private ServiceController<JabberService> service;
	/**
	 * Both fields are volatile because the Smack listener writes them on its own thread while
	 * waitFor polls them on the test thread.
	 */
	private volatile Presence seen;
	private volatile String forwarded;

	/** alice's second resource, which watches the presence of the app's resource */
	private XMPPTCPConnection other() throws Exception {
		XMPPTCPConnection other = client("alice", "other");
		// The filter passes every stanza, and the lambda sorts them: a presence counts only when
		// it comes from the app's resource, and a message only when it has a body.
		other.addAsyncStanzaListener(stanza -> {
			if (stanza instanceof Presence && stanza.getFrom().toString().equals("alice@localhost/Jabiru"))
				seen = (Presence) stanza;
			else if (stanza instanceof Message && ((Message) stanza).getBody() != null)
				forwarded = ((Message) stanza).getBody();
		}, stanza -> true);
		return other;
	}

	private static void change(StatusSettings settings, String key, String value) {
		Preference preference = settings.findPreference(key);
		// Does what a preference screen does: the listener may veto the change, and the value is
		// stored only when it returns true, so a refused priority leaves the old one in place.
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value))
			PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, value).commit();
	}

	private static void forward(StatusSettings settings) {
		// Resetting first makes waitFor wait for the toast from this click rather than an older
		// one.
		ShadowToast.reset();
		Preference preference = settings.findPreference("status_forward");
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	@After
	public void stop() {
		if (service != null)
			service.destroy();
	}

	private String connect(String user, String security, boolean legacyssl) {
		// Destroying the previous service makes each call a fresh login with the new security
		// settings.
		if (service != null)
			service.destroy();
		ShadowToast.reset();
		account(user, security, legacyssl);
		service = start();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void connectsWithEachSecurityMode() {
		assertEquals("Connected", connect("alice", "required", false));
		assertEquals("Connected", connect("alice", "enabled", false));
		assertEquals("Connected", connect("alice", "disabled", false));
		assertEquals("Connected", connect("alice", "disabled", true));
	}

	@Test
	public void refusedLoginAndUnreachableHost() {
		account("alice", "enabled", false);
		// A wrong password gives the login failure toast, and forwarding afterwards gives
		// toast_forward_error.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("account_password", "wrong").commit();
		ShadowToast.reset();
		service = start();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app().getString(net.valvoza.jabiru.R.string.toast_connect_fail_login), ShadowToast.getTextOfLatestToast());
		StatusSettings settings = Robolectric.buildActivity(StatusSettings.class).setup().get();
		forward(settings);
		assertEquals(app().getString(net.valvoza.jabiru.R.string.toast_forward_error), ShadowToast.getTextOfLatestToast());
		service.destroy();

		account("alice", "enabled", false);
		// The same account on port 5299 gives the host failure toast.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("account_port", "5299").commit();
		ShadowToast.reset();
		service = start();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app().getString(net.valvoza.jabiru.R.string.toast_connect_fail_host), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsSecondsSinceLastPacket() throws Exception {
		service = login("alice");
		ActivityController<About> about = Robolectric.buildActivity(About.class).setup();
		TextView lastPacket = about.get().findViewById(net.valvoza.jabiru.R.id.about_lastpacket);
		assertEquals(View.VISIBLE, lastPacket.getVisibility());
		// The line must match the form "Last packet: 12 s ago".
		assertTrue(lastPacket.getText().toString(), lastPacket.getText().toString().matches("Last packet: \\d+ s ago"));
		// paused, it polls no more; as on Android, unbinding calls no onServiceDisconnected
		shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
		about.pause();
		lastPacket.setText("");
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		// After 3.5 s and an idle main looper, the text is still empty, so nothing refreshed it
		// while the screen was paused.
		assertEquals("", lastPacket.getText().toString());
		// resumed, it polls again; a refresh queued when the service goes away does nothing
		about.resume();
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(3500);
		// The first bound connection is told the service is gone, which Robolectric would not do
		// on unbind. After the queue runs, the line is GONE.
		shadowOf(app()).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(app(), JabberService.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, lastPacket.getVisibility());
	}

	@Test
	public void statusSettingsChangeThePresence() throws Exception {
		service = login("alice");
		XMPPTCPConnection other = other();
		StatusSettings settings = Robolectric.buildActivity(StatusSettings.class).setup().get();
		// Status value "5" reaches the other resource as dnd mode.
		change(settings, "status_status", "5");
		waitFor(() -> seen != null && seen.getMode() == Presence.Mode.dnd);
		change(settings, "status_message", "busy");
		change(settings, "status_priority", "127");
		waitFor(() -> "busy".equals(seen.getStatus()) && seen.getPriority() == 127);
		// XMPP priorities range from -128 to 127, so 127 is accepted and 128 is refused with the
		// failrange toast.
		change(settings, "status_priority", "128");
		assertEquals(app().getString(net.valvoza.jabiru.R.string.status_settings_priority_failrange), ShadowToast.getTextOfLatestToast());
		other.disconnect();
	}

	@Test
	public void forwardsUnreadMessagesToOtherResources() throws Exception {
		service = login("alice");
		XMPPTCPConnection other = other();
		// Binding with data "chat" returns the IChatConnection binder, and the wait lasts until
		// alice's own roster item lists the "other" resource.
		IChatConnection chat = IChatConnection.Stub.asInterface(service.get().onBind(new Intent().setData(android.net.Uri.parse("chat"))));
		waitFor(() -> chat.getRosterItem("alice@localhost") != null && chat.getRosterItem("alice@localhost").getStatuses().containsKey("other"));
		StatusSettings settings = Robolectric.buildActivity(StatusSettings.class).setup().get();
		forward(settings);
		// With no unread messages, forwarding reports toast_forward_none.
		assertEquals(app().getString(net.valvoza.jabiru.R.string.toast_forward_none), ShadowToast.getTextOfLatestToast());

		XMPPTCPConnection bob = client("bob", "phone");
		Message message = new Message(org.jxmpp.jid.impl.JidCreate.from("alice@localhost/Jabiru"), Message.Type.chat);
		message.setBody("hello alice");
		bob.sendStanza(message);
		waitFor(() -> chat.getMessages("bob@localhost").size() == 1);
		forward(settings);
		assertEquals(app().getString(net.valvoza.jabiru.R.string.toast_forward_sent), ShadowToast.getTextOfLatestToast());
		// The forwarded body is the sender's bare jid, a colon and the message text.
		waitFor(() -> "bob@localhost: hello alice".equals(forwarded));
		bob.disconnect();
		other.disconnect();
	}

	@Test
	public void autoAwayWhileTheScreenIsOff() throws Exception {
		// Auto away on: after 2 minutes of screen off, status "4" with the message "gone".
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("status_autoaway_active", true)
				.putString("status_autoaway_time", "2").putString("status_autoaway_status", "4")
				.putString("status_autoaway_message", "gone").commit();
		service = login("alice");
		XMPPTCPConnection other = other();
		waitFor(() -> seen != null);
		// Clearing seen after the login presence means any later value must come from the auto
		// away logic.
		seen = null;
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		// After one idle minute the short real sleep lets a presence already sent arrive, so
		// assertNull shows none was sent.
		Thread.sleep(500);
		assertNull(seen);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		waitFor(() -> seen != null && seen.getMode() == Presence.Mode.xa && "gone".equals(seen.getStatus()));
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Turning the screen on brings back available, with an empty or absent status text.
		waitFor(() -> seen.getMode() == Presence.Mode.available && "".equals(seen.getStatus() == null ? "" : seen.getStatus()));
		other.disconnect();
	}
}
