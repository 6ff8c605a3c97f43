/*
 * Shows the stored chat history of one contact at a time, picked in a spinner filled from
 * HistoryHelper.listContacts. Picking a contact runs switchHistory, which resets paging, builds a
 * fresh adapter and loads the first page. The scroll listener then adds older pages at the top as
 * the user nears it. loadMessages is shared by both paths and keeps pTime between pages so day
 * markers stay correct across page boundaries. since bounds every query; it is set to now on a
 * contact change and to a picked date from the menu. current_id of 0 means nothing is loaded,
 * which turns off the date, email and paging actions.
 */
package net.valvoza.jabiru.history;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Date;

import net.valvoza.jabiru.R;
import net.valvoza.jabiru.chat.ChatItem;
import net.valvoza.jabiru.chat.ChatListAdapter;
import net.valvoza.jabiru.history.HistoryHelper.HContact;
import net.valvoza.jabiru.history.HistoryHelper.HMessage;

public class HistoryActivity extends ListActivity {
	private static final int MENU_DATE = Menu.FIRST;
	private static final int MENU_EMAIL = Menu.FIRST + 1;
	private static final int CMENU_COPY = Menu.FIRST;
	/**
	 * Page size for each listMessages call; a page that comes back shorter than this marks the end
	 * of the history.
	 */
	private static final int LIMIT = 150;
	
	/**
	 * The first hcontacts.size() entries of hcontactsList line up index for index with hcontacts;
	 * hcontactsList may hold one extra entry for an intent Jabber id that has no stored history.
	 */
	private ArrayList<HContact> hcontacts;
	private ArrayList<String> hcontactsList;
	private ArrayAdapter<String> hcontactsAdapter;
	private Spinner history_contact;
	private DatePicker history_date;
	private LinearLayout history_date_layout;
	private Button history_date_set;
	
	private ChatListAdapter adapter;
	
	private Handler handler = new Handler();
	
	private ArrayList<ChatItem> list;
	/**
	 * Id of the contact whose history is shown; 0 means none.
	 */
	private int current_id = 0;
	/**
	 * Time of the last message passed to loadMessages, kept across pages so a day change at a page
	 * boundary still gets its markers.
	 */
	private Date pTime;
	/**
	 * Passed to every listMessages call.
	 */
	private Date since;
	
	/**
	 * Offset of the most recently loaded page; it grows by LIMIT for each older page.
	 */
	private int last_offset = 0;
	/**
	 * Set once a page comes back short, which stops further scroll loads.
	 */
	private boolean offset_stop = false;
	/**
	 * True from the start of a scroll load until its posted notify has run, so scroll events in
	 * between start no second load.
	 */
	private boolean loading = false;	
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		HistoryHelper.commit(true);
		this.setContentView(R.layout.history);
		
		this.history_contact = (Spinner)findViewById(R.id.history_contact);
		this.history_date_layout = (LinearLayout)findViewById(R.id.history_date_layout);
		this.history_date = (DatePicker)findViewById(R.id.history_date);
		this.history_date_set = (Button)findViewById(R.id.history_date_set);
		this.history_date_set.setOnClickListener(this.createDateSetListener());
		
		this.hcontactsList = new ArrayList<String>();
		this.hcontactsAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, this.hcontactsList);
        
		this.hcontactsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.history_contact.setAdapter(this.hcontactsAdapter);
		this.history_contact.setOnItemSelectedListener(this.createContactChangeListener());
		this.getListView().setOnScrollListener(this.createScrollListener());
		this.getListView().setOnCreateContextMenuListener(this);
    	// The spinner selection this makes fires the contact listener, which loads the first page.
    	this.updateContacts();
    	
    	this.setTitle(R.string.menu_history);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, MENU_DATE, 0, R.string.history_date);
		menu.add(0, MENU_EMAIL, 0, R.string.history_email);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
			case MENU_DATE:
				if (this.current_id > 0) {
					// Date.getYear counts from 1900, hence the +1900; Date and DatePicker both use
					// zero-based months, so the month passes through unchanged.
					this.history_date.updateDate(this.since.getYear() + 1900, this.since.getMonth(), this.since.getDate());
					this.history_date_layout.setVisibility(View.VISIBLE);
				}
				return true;
			case MENU_EMAIL:
				// list stays null until some history has been loaded.
				if (this.current_id > 0 && this.list != null) { 
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("message/rfc822");
					// For an ArrayAdapter the selected item id equals its position, so it indexes
					// hcontactsList directly.
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(this.getResources().getString(R.string.history_email_subject), this.hcontactsList.get((int)this.history_contact.getSelectedItemId())));
					StringBuffer buffer = new StringBuffer();
					for (ChatItem chi : this.list) {
						// The buffer is empty only before the first item, so the heading shows the
						// first list item's date.
						if (buffer.length() == 0)
							buffer.append(" === " + String.format("%d/%02d/%02d", chi.getTime().getYear() + 1900, chi.getTime().getMonth() + 1, chi.getTime().getDate()) + " ===\n");
						
						// Directions 0 and 1 are messages, written with a timestamp and the nick,
						// or <to> for 1 and <from> for 0; direction 3 markers become === lines;
						// any other item adds only a newline.
						if (chi.getDirection() == 1 || chi.getDirection() == 0) {
							buffer.append(String.format("[%02d:%02d:%02d]", chi.getTime().getHours(), chi.getTime().getMinutes(), chi.getTime().getSeconds()) + " ");
							buffer.append(chi.getNick() != null ? "<" + chi.getNick() + "> " : (chi.getDirection() == 1 ? "<to> " : "<from> "));
							buffer.append(chi.getBody());
						} else if (chi.getDirection() == 3) {
							buffer.append(" === " + chi.getBody() + " ===\n");
						}
						
						buffer.append("\n");
					}
					
					intent.putExtra(android.content.Intent.EXTRA_TEXT, buffer.toString());
					this.startActivity(Intent.createChooser(intent, this.getResources().getString(R.string.history_email)));
				}
				return true;
		}

        return super.onOptionsItemSelected(item);
	}
	
    @Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		// The list position is stored as the menu group id, so onContextItemSelected can find the
		// item again.
		if (this.adapter != null && this.adapter.getItem(info.position) != null && this.adapter.getItem(info.position).getDirection() == 0 || this.adapter.getItem(info.position).getDirection() == 1)
    		menu.add(info.position, CMENU_COPY, 0, R.string.copy);
	}
	
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		switch (item.getItemId()) {
			case CMENU_COPY:
	    		// item.getGroupId() is the list position stored by onCreateContextMenu.
	    		if (this.adapter != null && this.adapter.getItem(item.getGroupId()) != null && this.adapter.getItem(item.getGroupId()).getDirection() == 0 || this.adapter.getItem(item.getGroupId()).getDirection() == 1) {
	    			ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		            clipboard.setText(this.adapter.getItem(item.getGroupId()).getBody());
	    			
	    			return true;
	    		}
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the date panel is open, Back only hides the panel instead of leaving the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && this.history_date_layout.getVisibility() == View.VISIBLE) {
			this.history_date_layout.setVisibility(View.GONE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Matches the intent's data string against the stored contacts' Jabber ids. If it is not
	 * found, it is added as a final extra entry. Choosing that entry clears the list through the
	 * listener, because its position is at or beyond hcontacts.size().
	 */
	private void updateContacts () {
		final String jabberid = this.getIntent().getDataString();
		int pos = -1;
		
		this.hcontacts = HistoryHelper.listContacts();
		this.hcontactsList.clear();
		
		if (this.hcontacts != null) {
			for (HContact hc : this.hcontacts) {
				if (hc.jabberid.equals(jabberid))
					pos = this.hcontactsList.size();
				
				this.hcontactsList.add(hc.nick == null ? hc.jabberid : hc.nick + " (" + hc.jabberid + ")");
			}
		}
		
		// With no intent data and no match, pos stays -1 and no selection is made.
		if (jabberid != null && pos == -1) {
			pos = this.hcontactsList.size();
			
			this.hcontactsList.add(jabberid);
		}
		
		this.hcontactsAdapter.notifyDataSetChanged();     
		if (pos != -1) {
			final int xpos = pos;
			// The selection is applied in a posted runnable, so it runs after this call returns.
			this.handler.post(new Runnable() {				
				public void run() {
					history_contact.setSelection(xpos);
				}
			});
		}
	}
	
	// Inserts messages at the top of the list, adding day separators; returns the number of inserted items
	private int loadMessages (ArrayList<HMessage> hmessages) {
		// Each item is inserted at index 0, so a page ends up reversed relative to the order
		// listMessages returned. On a day change, a direction-3 item with the previous day and a
		// direction-4 item with the new day go in before the message. For example, m1 on day B
		// then m2 on day A produce m2, A(4), B(3), m1, B(4), read top to bottom.
		int cnt = 0;
		
		for (HMessage hm : hmessages) {
			if (this.pTime == null || this.pTime.getDate() != hm.time.getDate() || this.pTime.getMonth() != hm.time.getMonth() || this.pTime.getYear() != hm.time.getYear()) {
				if (this.pTime != null) {
					ChatItem chi = new ChatItem(String.format("%d/%02d/%02d", this.pTime.getYear() + 1900, this.pTime.getMonth() + 1, this.pTime.getDate()));
					chi.setDirection(3);
					this.adapter.insert(chi, 0);
					
					cnt++;
				}
				
				ChatItem chi = new ChatItem(String.format("%d/%02d/%02d", hm.time.getYear() + 1900, hm.time.getMonth() + 1, hm.time.getDate()));
				chi.setDirection(4);
				this.adapter.insert(chi, 0);

				cnt++;
			}
			
			ChatItem chi = new ChatItem(hm.body, hm.time);
			chi.setDirection(hm.direction);
			this.adapter.insert(chi, 0);

			cnt++;
			
			this.pTime = hm.time;
		}
		
		return cnt;
	}
	
	private void switchHistory (int contact_id) {
		this.last_offset = 0;
		this.offset_stop = false;
		ArrayList<HMessage> hmessages = HistoryHelper.listMessages(contact_id, LIMIT, this.last_offset, this.since);
		if (hmessages != null && hmessages.size() < LIMIT)
			this.offset_stop = true;
		
    	// If the query returns null, the old list and current_id stay as they were.
    	if (hmessages != null) {
	    	this.list = new ArrayList<ChatItem>();
	    	this.adapter = new ChatListAdapter(this, R.layout.chat_item, R.id.chat_item, this.list);
	    	this.getListView().setAdapter(this.adapter);
	    	// Resetting pTime means the first message gets only a direction-4 marker, with no
	    	// direction-3 item for a previous day.
	    	this.pTime = null;
	    	this.loadMessages(hmessages);
	    	this.adapter.notifyDataSetChanged();
	    	// ArrayAdapter turns notify-on-change back on in notifyDataSetChanged, so it is
	    	// switched off again here. This keeps later insert calls from refreshing the view one
	    	// item at a time.
	    	this.adapter.setNotifyOnChange(false);
	    	
	    	this.current_id = contact_id;
    	}
	}
	
	public OnItemSelectedListener createContactChangeListener () {
		return new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions past hcontacts belong to the extra intent entry, which has no history;
				// the view is cleared and current_id is reset to 0.
				if (HistoryActivity.this.hcontacts != null && position < HistoryActivity.this.hcontacts.size()) {
					HistoryActivity.this.since = new Date();
	                
	                HistoryActivity.this.switchHistory(HistoryActivity.this.hcontacts.get(position).id);
	            } else if (HistoryActivity.this.adapter != null) {
	            	HistoryActivity.this.current_id = 0;
	            	HistoryActivity.this.adapter.clear();
	            	HistoryActivity.this.adapter.notifyDataSetChanged();
			    	HistoryActivity.this.adapter.setNotifyOnChange(false);
			    }
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		};
	}
	
	public OnClickListener createDateSetListener () {
		return new OnClickListener() {
			public void onClick (View v) {
				HistoryActivity.this.history_date_layout.setVisibility(View.GONE);
				
				// The Date constructor takes years since 1900 and gives local midnight of the
				// picked day.
				HistoryActivity.this.since = new Date(HistoryActivity.this.history_date.getYear() - 1900, HistoryActivity.this.history_date.getMonth(), HistoryActivity.this.history_date.getDayOfMonth());
				System.out.println(HistoryActivity.this.since);
				HistoryActivity.this.switchHistory(HistoryActivity.this.current_id);
			}
		};
	}
	
	public OnScrollListener createScrollListener () {
		return new OnScrollListener() {
			public void onScrollStateChanged (AbsListView view, int scrollState) {
				
			}

			public void onScroll (AbsListView view, final int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// An older page is loaded once the first visible row is within 10 of the top. The
				// loading flag blocks repeats while scroll events keep arriving before the posted
				// notify runs.
				if (!HistoryActivity.this.loading && HistoryActivity.this.current_id > 0 && !HistoryActivity.this.offset_stop && firstVisibleItem < 10) {
					HistoryActivity.this.loading = true;
					
					System.out.println("Test");
					
					HistoryActivity.this.last_offset += LIMIT;
					ArrayList<HMessage> hmessages = HistoryHelper.listMessages(HistoryActivity.this.current_id, LIMIT, HistoryActivity.this.last_offset, HistoryActivity.this.since);
					if (hmessages != null && hmessages.size() < LIMIT)
						HistoryActivity.this.offset_stop = true;
					
			    	if (hmessages != null) {
			    		final int cnt = HistoryActivity.this.loadMessages(hmessages);
			    		// Moving the selection down by the number of inserted rows keeps the same
			    		// row in view; for example, first visible row 3 with 40 inserted rows
			    		// selects row 43.
			    		HistoryActivity.this.getListView().setSelection(firstVisibleItem + cnt);
			    		
			    		// The refresh and the loading reset are posted together, so the next load
			    		// can start only after the new rows have been applied.
			    		HistoryActivity.this.handler.post(new Runnable() {
							public void run () {
								HistoryActivity.this.adapter.notifyDataSetChanged();
				        		HistoryActivity.this.adapter.setNotifyOnChange(false);
				        		HistoryActivity.this.loading = false;
							}
						});
			    	} else
			    		HistoryActivity.this.loading = false;
				}
			}
		};
	}
}
