/*
 * Screen for one group chat room, named by the data string of its starting intent. It binds to the
 * jabber service while visible, fills the occupant list and topic field from it, lets the user set
 * the topic and opens a chat with a tapped occupant. The service adapter is null until the binding
 * connects and again after a disconnect, so every use checks it first.
 */
package net.valvoza.jabiru.muc;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.valvoza.jabiru.R;
import net.valvoza.jabiru.chat.ChatActivity;
import net.valvoza.jabiru.service.IMUCConnection;
import net.valvoza.jabiru.service.JabberService;

public class MUCView extends ListActivity {
	private ServiceConnection serviceConnection;
	private Intent serviceIntent;
	private MUCAdapter serviceAdapter;
	private Handler mainHandler = new Handler();
	private EditText topic;
	/**
	 * Room identifier passed to every service call and used as the prefix of occupant chat
	 * addresses.
	 */
	String mid;

	private MUCUserListAdapter userAdapter;
	/**
	 * Shared by reference with userAdapter, so refilling this list and calling
	 * notifyDataSetChanged redraws the rows.
	 */
	private List<HashMap<String, MUCUser>> userList = new ArrayList<HashMap<String, MUCUser>>();

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.muc_view);
		getListView().setDividerHeight(0);
		userList = new ArrayList<HashMap<String, MUCUser>>();
		// The from/to arrays are empty because MUCUserListAdapter.getView binds each row itself.
		userAdapter = new MUCUserListAdapter(this, userList,
				R.layout.roster_child, new String[] {}, new int[] {});
		setListAdapter(userAdapter);
		topic = (EditText) findViewById(R.id.topic);
		findViewById(R.id.refresh)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						updateList();
						showToastNotification(R.string.updated);
					}
				});

		findViewById(R.id.topic_set)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final ProgressDialog progressDialog = ProgressDialog
								.show(MUCView.this,
										getResources().getString(
												R.string.muc_topic),
										getResources().getString(
												R.string.updating));

						// The service calls run on a worker thread. The toasts and the dialog
						// cancel are posted through mainHandler because they touch the UI.
						Thread thread = new Thread() {
							public void run() {
								if (serviceAdapter != null
										&& serviceAdapter.isLogged()) {
									if (serviceAdapter.setTopic(mid, topic
											.getText().toString())) {
										showToastNotification(R.string.muc_topic_set_ok);
									} else {
										showToastNotification(R.string.muc_topic_set_fail);
									}
								} else {
									showToastNotification(R.string.muc_topic_set_fail);
								}

								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										progressDialog.cancel();
									}
								});
							}
						};
						thread.start();
					}
				});

		Intent intent = getIntent();
		mid = intent.getDataString();

		setTitle(mid);

		registerJabberService();

	}

	private void updateList() {
		if (serviceAdapter != null) {
			// An absent topic clears the field instead of leaving the old text in place.
			topic.setText((serviceAdapter.getTopic(mid) == null) ? ""
					: serviceAdapter.getTopic(mid));
			ArrayList<MUCUser> users = (ArrayList<MUCUser>) serviceAdapter
					.getUsers(mid);

			if (users != null) {
				// Occupants appear in case-insensitive nickname order.
				Collections.sort(users, new UserComparator());
				
				userList.clear();
				HashMap<String, MUCUser> hm;
				
				for (MUCUser user : users) {
					hm = new HashMap<String, MUCUser>();
					hm.put("item", user);
					userList.add(hm);
				}

				userAdapter.notifyDataSetChanged();
			}

		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Closes the room screen and opens a chat with the occupant's address, such as
		// "room@service/alice".
		finish();
		Intent intent = new Intent(this, ChatActivity.class);
		intent.setData(Uri.parse(mid + "/" + userList.get(position).get("item").getNick()));
		startActivity(intent);
	}

	private void showToastNotification(int message) {
		final int msg = message;

		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast tmptoast = Toast.makeText(MUCView.this, msg,
						Toast.LENGTH_SHORT);
				tmptoast.show();
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();
		unbindJabberService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindJabberService();
	}

	/**
	 * Only prepares the intent and the callbacks. Binding happens in onResume and is released in
	 * onPause.
	 */
	private void registerJabberService() {
		serviceIntent = new Intent(this, JabberService.class);
		serviceIntent.setAction("net.valvoza.jabiru.JABBERSERVICE");
		serviceIntent.setData(Uri.parse("muc"));

		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				serviceAdapter = new MUCAdapter(IMUCConnection.Stub
						.asInterface(service));
				// The list is first filled here, once the service can be reached.
				updateList();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				serviceAdapter = null;
			}
		};
	}

	private void bindJabberService() {
		// With flag 0, binding does not start the service, so nothing connects unless the service
		// is already running.
		bindService(serviceIntent, serviceConnection, 0);
	}

	private void unbindJabberService() {
		unbindService(serviceConnection);
	}
}
