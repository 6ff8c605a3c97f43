/*
 * Shows the application preferences and keeps dependent items enabled only while their switch is
 * on. Pulse color follows "application_pulse", and MUC history follows "application_history". The
 * pulse color is picked in a ColorPickerDialog and written straight to SharedPreferences as an
 * int. The timestamps list shows as its summary the item text at the index given by the stored
 * value.
 */
package net.valvoza.jabiru.settings;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import net.valvoza.jabiru.R;

public class ApplicationSettings extends PreferenceActivity {

	Preference pref_pulsecolor;
	CheckBoxPreference pref_pulse,pref_historymuc,pref_history;
	ListPreference pref_timestamps;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.application_settings);

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		pref_pulsecolor = findPreference("application_pulsecolor");
		pref_pulsecolor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// The dialog starts from the stored color, or green when none is stored. Each
				// chosen color is committed at once under "application_pulsecolor".
				ColorPickerDialog cpd = new ColorPickerDialog(ApplicationSettings.this,new ColorPickerDialog.OnColorChangedListener() {
						public void colorChanged(int color) {
							SharedPreferences.Editor sped = sp.edit();
							sped.putInt("application_pulsecolor", color); 
							sped.commit();
						}
					}, sp.getInt("application_pulsecolor",Color.rgb(0,255,0)));
				cpd.show();
				return true;
			}
		});
		
		pref_pulse = (CheckBoxPreference) findPreference("application_pulse");
		pref_pulse.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					boolean res = false;
					// Returning true lets the checkbox store its new state, after the dependent
					// item is enabled or disabled to match.
					if (newValue != null) {
						res = true;
						pref_pulsecolor.setEnabled((Boolean) newValue);
					}
					return res;
				}
			});

		// Has no listener of its own; the history switch only enables or disables it.
		pref_historymuc = (CheckBoxPreference) findPreference("application_historymuc");
		
		pref_history = (CheckBoxPreference) findPreference("application_history");
		pref_history.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					boolean res = false;
					if (newValue != null) {
						res = true;
						pref_historymuc.setEnabled((Boolean) newValue);
					}
					return res;
				}
			});

		pref_timestamps = (ListPreference) findPreference("application_timestamps");
		pref_timestamps.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
					// The list value is parsed as an index into the items array, so values must be
					// 0-based positions in that array; "2", for example, shows the third item.
					int value = new Integer((String)newValue);
					pref_timestamps.setSummary(getResources().getTextArray(R.array.application_settings_timestamps_items)[value]);
					return true;
				}
			});

		fillValues();
	}
	
	private void fillValues() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The defaults here (true, true and "2") apply until the user first changes these
		// preferences.
		pref_pulsecolor.setEnabled(sp.getBoolean("application_pulse",true));
		pref_historymuc.setEnabled(sp.getBoolean("application_history",true));
		pref_timestamps.setSummary(getResources().getTextArray(R.array.application_settings_timestamps_items)[new Integer(sp.getString("application_timestamps","2"))]);
	}
}
