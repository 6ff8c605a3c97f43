/*
 * Shows the launcher screen. While it is in the foreground, the activity binds JabberService with
 * the "chat" intent and registers a callback that names no chat. After a connect, a disconnect or
 * a status change it calls updateRoster. updateRoster asks the service for the roster, which is
 * null before login, switches between the offline and online layouts, fills the header from shared
 * preferences, and refills the list the adapter reads. The options menu starts or stops the
 * service and opens the other screens.
 */
package net.valvoza.jabiru;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.valvoza.jabiru.chat.ChatActivity;
import net.valvoza.jabiru.chat.IChatCallback;
import net.valvoza.jabiru.history.HistoryActivity;
import net.valvoza.jabiru.muc.MUC;
import net.valvoza.jabiru.muc.MUCUserListAdapter;
import net.valvoza.jabiru.roster.RosterItem;
import net.valvoza.jabiru.service.IChatConnection;
import net.valvoza.jabiru.service.JabberService;
import net.valvoza.jabiru.settings.AccountsSettings;
import net.valvoza.jabiru.settings.ApplicationSettings;
import net.valvoza.jabiru.settings.StatusSettings;

/**
 * The start screen: an offline view until the service has logged in, then the own status and the
 * roster. A tap on a contact opens its chat.
 */
public class Jabiru extends ListActivity {
	/**
	 * Menu ids in the order the items are added. onOptionsItemSelected switches on these same
	 * constants, so a new item needs both a value here and a case there.
	 */
	private static final int MENU_CONNECT = Menu.FIRST;
	private static final int MENU_DISCONNECT = Menu.FIRST + 1;
	private static final int MENU_ACCOUNTS = Menu.FIRST + 2;
	private static final int MENU_MUC = Menu.FIRST + 3;
	private static final int MENU_OPTIONS = Menu.FIRST + 4;
	private static final int MENU_STATUS = Menu.FIRST + 5;
	private static final int MENU_HISTORY = Menu.FIRST + 6;
	private static final int MENU_ABOUT = Menu.FIRST + 7;

	/**
	 * Backing list of the adapter. updateRoster clears and refills this same instance because the
	 * adapter keeps a reference to it, and onListItemClick indexes it by list position.
	 */
	private ArrayList<RosterItem> roster = new ArrayList<RosterItem>();
	private ArrayAdapter<RosterItem> adapter;
	/**
	 * Set only between onServiceConnected and onPause, onServiceDisconnected or the Disconnect
	 * item. Every use checks it for null first.
	 */
	private IChatConnection serviceStub;
	private ServiceConnection serviceConnection;
	private Intent serviceIntent;
	/**
	 * Created on the main thread, so callbacks arriving on binder threads can post through it to
	 * touch views.
	 */
	private Handler mainHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		adapter = new ArrayAdapter<RosterItem>(this, R.layout.roster_child, roster) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row when the list offers one and inflates roster_child only
				// otherwise. A contact with no online resource gets a null status message, shown
				// as an empty string, and status 0.
				View v = convertView;
				if (v == null)
					v = LayoutInflater.from(getContext()).inflate(R.layout.roster_child, null);
				RosterItem item = getItem(position);
				((TextView) v.findViewById(R.id.roster_nick)).setText(item.getJabberid());
				((TextView) v.findViewById(R.id.roster_statusmsg)).setText(item.getStatusMessage() == null ? "" : item.getStatusMessage());
				((ImageView) v.findViewById(R.id.roster_status)).setImageResource(MUCUserListAdapter.getIconDrawable(item.getStatus()));
				return v;
			}
		};
		setListAdapter(adapter);

		// The data "chat" is what JabberService.onBind matches to return the chat binder.
		serviceIntent = new Intent(this, JabberService.class);
		serviceIntent.setAction("net.valvoza.jabiru.JABBERSERVICE");
		serviceIntent.setData(Uri.parse("chat"));
		serviceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				serviceStub = IChatConnection.Stub.asInterface(service);
				try {
					// A null chat marks this callback as showing no conversation, so messages that
					// arrive while this screen is up still count as unread and can raise
					// notifications.
					serviceStub.registerCallback(null, callback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// Fills the list at once; the callback only reports later changes.
				updateRoster();
			}

			public void onServiceDisconnected(ComponentName name) {
				serviceStub = null;
				updateRoster();
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Flag 0 does not create the service, so onServiceConnected arrives only once the service
		// exists, for example after Connect, and the offline view stays until then.
		bindService(serviceIntent, serviceConnection, 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters before unbinding so the service stops calling into a paused screen.
		// serviceStub is then cleared for the null checks elsewhere.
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
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, ChatActivity.class);
		// The bare jid becomes the intent data, which ChatActivity reads back as the name of its
		// chat.
		intent.setData(Uri.parse(roster.get(position).getJabberid()));
		startActivity(intent);
	}

	/* online view with the roster once logged in, offline view otherwise */
	private void updateRoster() {
		// items stays null when the service is unbound, when getRoster reports no login, or when
		// the call fails. Each of these shows the offline layout.
		List<RosterItem> items = null;
		try {
			if (serviceStub != null)
				items = serviceStub.getRoster();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		findViewById(R.id.layout_offline).setVisibility(items == null ? View.VISIBLE : View.GONE);
		findViewById(R.id.layout_online).setVisibility(items == null ? View.GONE : View.VISIBLE);
		roster.clear();
		if (items != null) {
			// The header shows the account and own presence as saved in preferences, not as
			// reported by the service; status_status defaults to code 2.
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			((TextView) findViewById(R.id.roster_title)).setText(sp.getString("account_jabberid", ""));
			((ImageView) findViewById(R.id.roster_status)).setImageResource(MUCUserListAdapter.getIconDrawable(Integer.parseInt(sp.getString("status_status", "2"))));
			((TextView) findViewById(R.id.roster_statusmsg)).setText(sp.getString("status_message", ""));
			roster.addAll(items);
		}
		// Runs in both cases, so the list empties when the screen goes offline.
		adapter.notifyDataSetChanged();
	}

	// Called on binder threads; the roster is read again on the main thread.
	private final IChatCallback callback = new IChatCallback.Stub() {
		public void opened(String jabberid) {}

		public void messages(String jabberid) {}

		public void newMessages(String jabberid, int cnt) {}

		// After login the service sends statusChanged with the own jid, and that is what switches
		// this screen to the online view.
		public void statusChanged(String jabberid) {
			mainHandler.post(new Runnable() {
				public void run() {
					updateRoster();
				}
			});
		}

		public void chatStateChanged(String jabberid, int chatState) {}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_CONNECT, 0, R.string.menu_connect);
		menu.add(0, MENU_DISCONNECT, 0, R.string.menu_disconnect);
		menu.add(0, MENU_ACCOUNTS, 0, R.string.menu_accounts);
		menu.add(0, MENU_MUC, 0, R.string.menu_muc);
		menu.add(0, MENU_OPTIONS, 0, R.string.menu_options);
		menu.add(0, MENU_STATUS, 0, R.string.menu_status);
		menu.add(0, MENU_HISTORY, 0, R.string.menu_history);
		menu.add(0, MENU_ABOUT, 0, R.string.menu_about);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_CONNECT:
				// Starting a service that is already running only reaches onStartCommand, which
				// starts a login only while no connection is held.
				startService(new Intent(this, JabberService.class));
				return true;
			case MENU_DISCONNECT:
				// stopService leads to the service's onDestroy, which drops the connection.
				// serviceStub is cleared here so updateRoster shows the offline layout without
				// waiting on the service.
				stopService(new Intent(this, JabberService.class));
				serviceStub = null;
				updateRoster();
				return true;
			case MENU_ACCOUNTS:
				startActivity(new Intent(this, AccountsSettings.class));
				return true;
			case MENU_MUC:
				startActivity(new Intent(this, MUC.class));
				return true;
			case MENU_OPTIONS:
				startActivity(new Intent(this, ApplicationSettings.class));
				return true;
			case MENU_STATUS:
				startActivity(new Intent(this, StatusSettings.class));
				return true;
			case MENU_HISTORY:
				startActivity(new Intent(this, HistoryActivity.class));
				return true;
			case MENU_ABOUT:
				startActivity(new Intent(this, About.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
