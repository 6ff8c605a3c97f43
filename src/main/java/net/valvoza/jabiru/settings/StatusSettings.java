/*
 * Shows a settings screen for presence: status, status message, priority, message forwarding and
 * auto-away. Changes are pushed live to JabberService through a StatusAdapter. onCreate prepares
 * the bind intent and connection, loads the layout and gives each editable preference a listener
 * that validates the value, updates the summary and, for status, message and priority, forwards it
 * to the adapter. fillValues then writes the initial summaries. The service is bound in onResume
 * and unbound in onPause. While it is unbound, serviceAdapter is null and listeners skip the live
 * update, but the framework still stores any value a listener accepts by returning true.
 */
package net.valvoza.jabiru.settings;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.method.DigitsKeyListener;
import android.widget.Toast;

import net.valvoza.jabiru.R;
import net.valvoza.jabiru.roster.RosterItem;
import net.valvoza.jabiru.service.IStatusConnection;
import net.valvoza.jabiru.service.JabberService;
import net.valvoza.jabiru.service.StatusAdapter;

public class StatusSettings extends PreferenceActivity {

	private ListPreference pref_status;
	private EditTextPreference pref_message;
	private EditTextPreference pref_priority;
	private Preference pref_forward;
	
	private CheckBoxPreference pref_autoaway_active;
	private CheckBoxPreference pref_autoaway_online;
	private EditTextPreference pref_autoaway_time;
	private ListPreference pref_autoaway_status;
	private EditTextPreference pref_autoaway_message;
	
	private Intent serviceIntent;
    private ServiceConnection serviceConnection;
	/**
	 * Set by onServiceConnected and cleared on disconnect or unbind, so every use below is guarded
	 * by a null check.
	 */
	private StatusAdapter serviceAdapter;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        registerJabberService();
        
        addPreferencesFromResource(R.layout.status_settings);
        
        pref_status = (ListPreference) findPreference("status_status");
        // List values are strings holding an index into RosterItem.STATUSES. For example, "3"
        // shows STATUSES[3] as the summary and sends status 3 to the service. A null value is
        // refused by returning false, so the stored value stays unchanged.
        pref_status.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean result = false;
				if(newValue != null) {
					pref_status.setSummary(RosterItem.STATUSES[new Integer((String)newValue).intValue()]);
					if(serviceAdapter != null) 
						serviceAdapter.setStatus(new Integer((String)newValue));
					result = true;
				}
				return result;
			}
		});
        
        pref_message = (EditTextPreference) findPreference("status_message");
        pref_message.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean result = false;
				if(newValue != null) {
					pref_message.setSummary((CharSequence)newValue);
					if(serviceAdapter != null) 
						serviceAdapter.setStatusMessage((String)newValue);
					result = true;
				}
				return result;
			}
		});
        
        
        pref_priority = (EditTextPreference) findPreference("status_priority");
        // Sign and decimal are both allowed so a leading minus can be typed. Input like "1.5" can
        // also be typed, and the Integer parse below then rejects it with the number_error toast.
        pref_priority.getEditText().setKeyListener(DigitsKeyListener.getInstance(true,true));
        pref_priority.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean result = false;
				if(newValue != null) {
					try {
						Integer i = new Integer((String)newValue);
						// Accepted range is -128 to 127 inclusive, e.g. "128" is refused.
						// Returning false keeps the previously stored value.
						if(i < -128 || i > 127) {
							showToastNotification(R.string.status_settings_priority_failrange);	
							return false;
						}
					} catch (Exception e) {
						showToastNotification(R.string.number_error);	
						return false;
					}					
					pref_priority.setSummary((CharSequence) newValue);
					if(serviceAdapter != null) 
						serviceAdapter.setPriority(new Integer((String)newValue));
					result = true;
				}
				return result;
			}
		});
        
        
        // A click action rather than a stored value. Returning true marks the click handled even
        // when no service is bound, and in that case nothing is forwarded.
        pref_forward = findPreference("status_forward");
        pref_forward.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {			
			public boolean onPreferenceClick(Preference preference) {
				if(serviceAdapter != null)
					serviceAdapter.forwardMessages();
				return true;
			}
		});
        
        pref_autoaway_active = (CheckBoxPreference) findPreference("status_autoaway_active");
        // Only toggles the enabled state of the four dependent auto-away items; the framework
        // stores the checked value once this returns true. The fields used here are assigned
        // further down in onCreate, before any click can fire this callback.
        pref_autoaway_active.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean result = false;
				if(newValue != null) {					
					pref_autoaway_online.setEnabled((Boolean)newValue);
					pref_autoaway_time.setEnabled((Boolean)newValue);
					pref_autoaway_status.setEnabled((Boolean)newValue);
					pref_autoaway_message.setEnabled((Boolean)newValue);
					result = true;
				}
				return result;
			}
		});
        
        pref_autoaway_online = (CheckBoxPreference) findPreference("status_autoaway_online");
        
        pref_autoaway_time = (EditTextPreference) findPreference("status_autoaway_time");
        pref_autoaway_time.getEditText().setKeyListener(DigitsKeyListener.getInstance(true,true));
        // Idle time must be a positive integer, so "0" or "-3" is refused with the number_error
        // toast. The value is never sent to the service; it is only stored and shown through the
        // summary format string, e.g. "5" is substituted into that text.
        pref_autoaway_time.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean result = false;
				if(newValue != null) {		
					try {
						Integer i = new Integer((String)newValue);	
						if(i <= 0) {
							showToastNotification(R.string.number_error);	
							return false;
						}
					} catch (Exception e) {
						showToastNotification(R.string.number_error);	
						return false;
					}									
					pref_autoaway_time.setSummary(String.format(getResources().getString(R.string.status_settings_autoaway_time_summary), newValue));					
					result = true;
				}
				return result;
			}
		});
        
        pref_autoaway_status = (ListPreference) findPreference("status_autoaway_status");
        // Same index scheme as pref_status, but the value is only stored and shown, not pushed to
        // the service.
        pref_autoaway_status.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean result = false;
				if(newValue != null) {
					pref_autoaway_status.setSummary(RosterItem.STATUSES[new Integer((String)newValue).intValue()]);
					result = true;
				}
				return result;
			}
		});
        
        pref_autoaway_message = (EditTextPreference) findPreference("status_autoaway_message");
        pref_autoaway_message.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean result = false;
				if(newValue != null) {
					pref_autoaway_message.setSummary((CharSequence)newValue);
					result = true;
				}
				return result;
			}
		});
        
        fillValues();
	}
	
	/**
	 * Summaries are not restored by the framework, so they are rebuilt from stored values. The
	 * defaults ("2" for status, "3" for auto-away status, "5" for time, false for active) apply
	 * only when a key has never been saved. A stored status string that does not parse, or is out
	 * of range for STATUSES, would throw here.
	 */
	private void fillValues() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		pref_status.setSummary(RosterItem.STATUSES[new Integer(sp.getString("status_status", "2"))]);
		pref_message.setSummary(sp.getString("status_message", ""));
		pref_priority.setSummary(sp.getString("status_priority", ""));
		
		// The dependent items start enabled only when auto-away was saved as active, matching what
		// the checkbox listener does on change.
		pref_autoaway_online.setEnabled(sp.getBoolean("status_autoaway_active", false));
		pref_autoaway_time.setEnabled(sp.getBoolean("status_autoaway_active", false));
		pref_autoaway_status.setEnabled(sp.getBoolean("status_autoaway_active", false));
		pref_autoaway_message.setEnabled(sp.getBoolean("status_autoaway_active", false));
		
		pref_autoaway_time.setSummary(String.format(getResources().getString(R.string.status_settings_autoaway_time_summary), sp.getString("status_autoaway_time", "5")));
		pref_autoaway_status.setSummary(RosterItem.STATUSES[new Integer(sp.getString("status_autoaway_status", "3"))]);
		pref_autoaway_message.setSummary(sp.getString("status_autoaway_message", "AutoStatus (idle)"));
	}
	
	@Override
	protected void onPause() {		
		super.onPause();
		unbindJabberService();
	}

	@Override
	protected void onResume() {		
		super.onResume();
		// bindService is called with flags 0, without BIND_AUTO_CREATE, so it does not start
		// JabberService itself. The adapter appears only if the service is running by other means.
		bindJabberService();
	}

	  /**
	   * Shows a short toast for a string resource id; the validators use it before refusing a
	   * value.
	   */
	  protected void showToastNotification(int message)
	    {
	    	Toast tmptoast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
	    	tmptoast.show();
	    }
	  
	    /**
	     * Only builds the intent and callbacks; nothing is bound here. It runs first in onCreate
	     * because onResume's bindJabberService depends on both fields being set.
	     */
	    private void registerJabberService() {
	        serviceIntent = new Intent(this, JabberService.class);
	        serviceIntent.setAction("net.valvoza.jabiru.JABBERSERVICE");
	        serviceIntent.setData(Uri.parse("status"));
	        
	        serviceConnection = new ServiceConnection() {
	            public void onServiceConnected(ComponentName className, IBinder service) {
	            	// Wraps the proxy for the binder returned by the service, so the listeners
	            	// work through the StatusAdapter methods.
	            	serviceAdapter = new StatusAdapter(IStatusConnection.Stub.asInterface(service));
	            }
	            public void onServiceDisconnected(ComponentName className) {
	            	serviceAdapter = null;
	            }
	        };
	    }
	    
	    private void bindJabberService() {
	        bindService(serviceIntent, serviceConnection, 0);
	    }
	    
	    private void unbindJabberService() {
	        unbindService(serviceConnection);
	        // onServiceDisconnected does not come on unbind; onResume's bind sets it again.
	        serviceAdapter = null;
	    }
}
