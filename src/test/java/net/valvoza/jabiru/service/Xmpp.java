package net.valvoza.jabiru.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Plays the Android system and the other clients for tests against the local prosody server. */
public class Xmpp {
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The flat preferences of the active account, as AccountSettings writes them. */
	public static void account(String user, String security, boolean legacyssl) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("account_jabberid", user + "@localhost").putString("account_password", "secret")
				.putString("account_resource", "Jabiru").putString("account_host", "127.0.0.1")
				.putString("account_port", legacyssl ? "5223" : "5222").putString("account_security", security)
				.putBoolean("account_legacyssl", legacyssl).commit();
	}

	/** Creates the service that Connect starts and hands its binders to the activities' bindService. */
	public static ServiceController<JabberService> start() {
		ServiceController<JabberService> service = Robolectric.buildService(JabberService.class).create().startCommand(0, 1);
		for (String data : new String[] { "status", "chat", "muc" }) {
			Intent intent = new Intent(app(), JabberService.class).setAction("net.valvoza.jabiru.JABBERSERVICE").setData(Uri.parse(data));
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app(), JabberService.class), service.get().onBind(intent));
		}
		return service;
	}

	/** Starts the service and waits for the login toast. */
	public static ServiceController<JabberService> login(String user) {
		account(user, "enabled", false);
		// history stays off unless a test checks it: HistoryHelper keeps contact ids across tests
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("application_history", false).commit();
		ServiceController<JabberService> service = start();
		waitFor(() -> "Connected".equals(ShadowToast.getTextOfLatestToast()));
		return service;
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void waitFor(Callable<Boolean> condition) {
		try {
			for (int i = 0; i < 200; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				Thread.sleep(50);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("timed out");
	}

	/** Makes two users each other's contacts, as the server keeps it. */
	public static void friends(String user1, String user2) throws Exception {
		XMPPTCPConnection one = client(user1, "setup"), two = client(user2, "setup");
		for (XMPPTCPConnection c : new XMPPTCPConnection[] { one, two })
			Roster.getInstanceFor(c).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		Roster.getInstanceFor(one).createItemAndRequestSubscription(JidCreate.bareFrom(user2 + "@localhost"), null, null);
		Roster.getInstanceFor(two).createItemAndRequestSubscription(JidCreate.bareFrom(user1 + "@localhost"), null, null);
		// the entry is there only once the server's roster push has come
		waitFor(() -> {
			RosterEntry entry = Roster.getInstanceFor(one).getEntry(JidCreate.bareFrom(user2 + "@localhost"));
			return entry != null && entry.getType() == RosterPacket.ItemType.both;
		});
		one.disconnect();
		two.disconnect();
	}

	/** Another client, logged in with Smack alone. */
	public static XMPPTCPConnection client(String user, String resource) throws Exception {
		XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setXmppDomain("localhost").setHostAddressByNameOrIp("127.0.0.1").setPort(5222)
				.setUsernameAndPassword(user, "secret").setResource(resource).build());
		connection.connect().login();
		return connection;
	}
}
