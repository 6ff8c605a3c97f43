/*
 * Activity for joining a multi-user chat room and managing room bookmarks through JabberService,
 * reached over a bound IMUCConnection wrapped in MUCAdapter. The form is prefilled from an
 * intent's room@host data or from the last successful join kept in shared preferences. Each join
 * and bookmark action runs on a worker thread behind a progress dialog, and results come back to
 * the UI through mainHandler. The binding is opened in onResume and released in onPause, so
 * serviceAdapter may be null, and each thread checks it first. The bookmark spinner keeps a
 * heading at position 0, followed by one line per ConferenceItem in conferences.
 */
package net.valvoza.jabiru.muc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import net.valvoza.jabiru.R;
import net.valvoza.jabiru.chat.ChatActivity;
import net.valvoza.jabiru.service.IMUCConnection;
import net.valvoza.jabiru.service.JabberService;

public class MUC extends Activity {
	
	// attributes
	private EditText muc_host;
	private EditText muc_room;
	private EditText muc_nick;
	private EditText muc_password;
	private Button muc_join;
	private Button muc_cancel;	
	private Spinner muc_bookmarks;
	private Button muc_bookmark_add;
	private Button muc_bookmark_remove;
	private ArrayAdapter<String> bookmarksAdapter;
	private ArrayList<String> bookmarksList;
	/**
	 * Bookmarks from the service, in spinner order shifted by one for the heading; null until
	 * loaded or when loading fails.
	 */
	private ArrayList<ConferenceItem> conferences;
	// connection with the jabberservice
	private MUCAdapter serviceAdapter;
	private ServiceConnection serviceConnection;
	private Intent serviceIntent;
	/**
	 * Created on the main thread, so runnables posted to it run on the UI thread.
	 */
	private Handler mainHandler = new Handler();
	
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.muc);

		// The intent and connection must exist before onResume binds the service.
		registerJabberService();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		muc_host = (EditText)findViewById(R.id.muc_host);
		muc_room = (EditText)findViewById(R.id.muc_room);
		muc_nick = (EditText)findViewById(R.id.muc_nick);
		muc_password = (EditText)findViewById(R.id.muc_password);		
		muc_join = (Button)findViewById(R.id.muc_join);
		muc_cancel = (Button)findViewById(R.id.muc_cancel);
		
		muc_bookmarks = (Spinner)findViewById(R.id.muc_bookmarks);
    	bookmarksList = new ArrayList<String>();
    	bookmarksAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, bookmarksList);
    	bookmarksAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	muc_bookmarks.setAdapter(bookmarksAdapter);
    	
    	muc_bookmark_add = (Button)findViewById(R.id.muc_bookmark_add);
    	muc_bookmark_remove = (Button)findViewById(R.id.muc_bookmark_remove);
		
    	// by default, fill with last values
    	String intentMID = this.getIntent().getDataString();    	
    	// Data such as room@server is split at '@': the first part becomes the room and the second
    	// the host, which is empty when no '@' is present. Nick and password are cleared in this
    	// case.
    	if (intentMID != null && intentMID.length() > 0) { // intent call - muc@host
    		String[] mid_sp = intentMID.split("@");
    		muc_host.setText(mid_sp.length>1? mid_sp[1]:"");
    		muc_room.setText(mid_sp[0]);
    		muc_nick.setText("");
    		muc_password.setText("");    		
    	}
    	else {
    		muc_host.setText(sp.getString("muc_host", ""));
    		muc_room.setText(sp.getString("muc_room", ""));
    		muc_nick.setText(sp.getString("muc_nick", ""));
    		muc_password.setText(sp.getString("muc_password", ""));    		
    	}
		
				
		muc_join.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ProgressDialog progressDialog = ProgressDialog.show(MUC.this, 
						muc_room.getText().toString(), 
						getResources().getString(R.string.joining));
				
				new Thread() {
					public void run() {
						
						String host = muc_host.getText().toString().trim();
						String room = muc_room.getText().toString().trim();
						String nick = muc_nick.getText().toString().trim();
						String password = muc_password.getText().toString().trim();
						// res stays -1 when join is never called: no adapter, not logged in, or
						// already in the room.
						int res = -1;						
						// A join result of 0 means success; the activity closes and opens the chat
						// for room@host.
						if (	serviceAdapter != null && 
								serviceAdapter.isLogged() && 
								!serviceAdapter.isConnected(room + "@" + host) &&
								(res = serviceAdapter.join(host, room, nick, password)) == 0) {
							MUC.this.finish();
							Intent intent = new Intent(MUC.this, ChatActivity.class);
							intent.setData(Uri.parse(room + "@" + host));
							startActivity(intent);							
							
							// if success, store last values (host/room/nick/password)
							SharedPreferences.Editor sped = sp.edit();
							// Only a successful join overwrites the saved values that prefill the
							// form next time.
							sped.putString("muc_host", host);
							sped.putString("muc_room", room);
							sped.putString("muc_nick", nick);
							sped.putString("muc_password", password);
							sped.commit();
						}
						else {
							String error_msg = getResources().getString(R.string.muc_error);
							// Being already in the room takes priority over any code returned by
							// join.
							if (serviceAdapter != null && serviceAdapter.isConnected(room + "@" + host)) {
								error_msg += " ("+getResources().getString(R.string.muc_error_already)+")";
							}
							else {
								// Codes 1 to 4 add a reason to the message; any other value,
								// including -1, leaves only the general error.
								switch (res) {
								case 1:
									error_msg += " ("+getResources().getString(R.string.muc_error_input)+")";
									break;
								case 2:
									error_msg += " ("+getResources().getString(R.string.muc_error_host)+")";
									break;
								case 3:
									error_msg += " ("+getResources().getString(R.string.muc_error_nickused)+")";
									break;
								case 4:
									error_msg += " ("+getResources().getString(R.string.muc_error_auth)+")";
									break;
								default:
								}
							}
							showToastNotification(error_msg);
						}
						// The dialog is dismissed on the UI thread in both outcomes.
						mainHandler.post(new Runnable() {
							public void run() {
								if (progressDialog.isShowing()) progressDialog.cancel();
							}
						});
					};
				}.start();
			}
		});
		
		muc_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { finish(); }
		});
		
		muc_bookmarks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override   
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Position 0 is the heading, so spinner position pos maps to index pos-1 in
				// conferences; for example, pos 2 fills the form from the second bookmark.
				if (pos > 0 && conferences.size() >= pos) {
					ConferenceItem conference = conferences.get(pos-1);
					muc_host.setText(conference.getHost());
					muc_room.setText(conference.getRoom());
					muc_nick.setText(conference.getNick());
					muc_password.setText(conference.getPassword());
				}            	
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		muc_bookmark_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ProgressDialog progressDialog = ProgressDialog.show(MUC.this, 
						getResources().getString(R.string.muc_bookmarks), 
						getResources().getString(R.string.updating));
				
		    	new Thread() {
		    		public void run() {
		    			// Shows an error toast when no logged-in service is bound or addBookmark
		    			// returns false. The bookmark is built from the form text without
		    			// trimming.
		    			if (	serviceAdapter == null || !serviceAdapter.isLogged() ||
		    					serviceAdapter.addBookmark(
		    							muc_host.getText().toString(), 
		    							muc_room.getText().toString(), 
		    							muc_nick.getText().toString(), 
		    							muc_password.getText().toString()) == false) {
		    				 showToastNotification(R.string.muc_bookmark_error);
		    			}
		    			else {
		    				mainHandler.post(new Runnable() {
				    			public void run() {
				    				loadBookmarks();
				    				updateBookmarks();
				    				// After reloading, the last spinner entry is selected.
				    				muc_bookmarks.setSelection(bookmarksList.size()-1);
				    			}
				    		});
		    			}
			    		mainHandler.post(new Runnable() { public void run() { progressDialog.cancel(); } });
		    		}
		    	}.start();
		    	
			}
		});
		
		muc_bookmark_remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ProgressDialog progressDialog = ProgressDialog.show(MUC.this, 
						getResources().getString(R.string.muc_bookmarks), 
						getResources().getString(R.string.updating));
				
				new Thread() { 
					public void run() {
			    		// Removal sends only host and room; nick and password are not used.
			    		if (	serviceAdapter == null || !serviceAdapter.isLogged() ||
			    				serviceAdapter.removeBookmark(muc_host.getText().toString(), 
			    						muc_room.getText().toString()) == false) {		    						
			    			showToastNotification(R.string.muc_bookmark_error);
			    		}
			    		else {
			    			mainHandler.post(new Runnable() {
				    			public void run() {
				    				loadBookmarks();
				    				updateBookmarks();
				    				// Goes back to the heading, whose selection leaves the form
				    				// unchanged.
				    				muc_bookmarks.setSelection(0);				    				
				    			}
				    		});
			    		}
			    		mainHandler.post(new Runnable() { public void run() { progressDialog.cancel(); } });
		    		}			    	
				}.start();
			}
			
		});
		
	}
	
	// Bookmarks
	public boolean loadBookmarks() {
		// Called from a worker thread after binding and from UI runnables after an add or remove.
		// Returns false when there is no adapter or the service returns null.
		if (serviceAdapter == null) return false;
		conferences = (ArrayList<ConferenceItem>) serviceAdapter.getBookmarks();
		return (conferences != null);
	}
	
	private void updateBookmarks() {
		bookmarksList.clear();
		// The heading fills position 0, matching the pos-1 offset in the selection listener.
		bookmarksList.add(getResources().getString(R.string.muc_bookmarks));
		// After an add or remove, the list may fail to load: only the heading is left.
		if (conferences != null)
		for (ConferenceItem conference : conferences) {
			bookmarksList.add(conference.getRoom() + "@" + conference.getHost() + " (" + conference.getNick() + ")");
		}			
		bookmarksAdapter.notifyDataSetChanged();
	}
	
	// Toasts
	private void showToastNotification(int message) {		
		// Both overloads post to mainHandler because they are called from worker threads, so the
		// Toast is built on the UI thread.
		final int msg = message;
		mainHandler.post(new Runnable() {
			public void run() {
				Toast tmptoast = Toast.makeText(MUC.this, msg, Toast.LENGTH_SHORT);
				tmptoast.show();
			}
		});		
	}
	
	private void showToastNotification(String message) {		
		final String msg = message;
		mainHandler.post(new Runnable() {
			public void run() {
				Toast tmptoast = Toast.makeText(MUC.this, msg, Toast.LENGTH_SHORT);
				tmptoast.show();
			}
		});		
	}
	
	// Activity stuff
	@Override
	protected void onPause() {
		super.onPause();
		// The binding is held only while the activity is in the foreground.
		unbindJabberService();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		bindJabberService();		
	}
	
	// hide spinner and bookmark buttons
	private void removeBookmarkGUI() {
		muc_bookmarks.setVisibility(View.GONE);
		muc_bookmark_add.setVisibility(View.GONE);
		muc_bookmark_remove.setVisibility(View.GONE);
	}
	
	// Connection with JabberService
	private void registerJabberService() {
		serviceIntent = new Intent(this, JabberService.class);
		serviceIntent.setAction("net.valvoza.jabiru.JABBERSERVICE");
		serviceIntent.setData(Uri.parse("muc"));
		serviceConnection = new ServiceConnection() {
			
			public void onServiceConnected(ComponentName name, IBinder service) {	
				// Bookmark controls are hidden when the service reports no bookmark support.
				// Otherwise bookmarks load on a worker thread, and a null result also hides the
				// controls.
				serviceAdapter = new MUCAdapter(IMUCConnection.Stub.asInterface(service));
				
				if (serviceAdapter.hasBookmarkSupport()) {
					final ProgressDialog progressDialog = ProgressDialog.show(MUC.this, 
							getResources().getString(R.string.muc_bookmarks), 
							getResources().getString(R.string.loading));
					
					new Thread() {												
						public void run() {
							if (serviceAdapter != null && serviceAdapter.isLogged()) {
								loadBookmarks();
								if (conferences == null) {
									mainHandler.post(new Runnable() { 
										public void run() {
											removeBookmarkGUI();
											progressDialog.cancel();
										}
									});
								}
								else {
									mainHandler.post(new Runnable() {
										public void run() {
											updateBookmarks();						
											progressDialog.cancel();
										}
									});
								}
							}
							else mainHandler.post(new Runnable() { public void run() { progressDialog.cancel(); } });
						}
					}.start();
				}
				else removeBookmarkGUI();
				
			}
			public void onServiceDisconnected(ComponentName comp) {	
				// Worker threads test serviceAdapter for null before calling it.
				serviceAdapter = null; 
			}
			
		};
	}
	
	private void bindJabberService() {
		// Flag 0 omits auto-create, so the connection is made only while JabberService is already
		// running.
		bindService(serviceIntent, serviceConnection, 0);
	}
	
	private void unbindJabberService() {
		unbindService(serviceConnection);
	}
	
}
