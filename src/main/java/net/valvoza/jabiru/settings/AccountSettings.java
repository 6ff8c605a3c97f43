/*
 * Edits one stored account, chosen by the intent's data string, which holds the account name.
 * onCreate loads the record through AccountHelper, closes the screen if none is found, then gives
 * each preference a listener. Every accepted change updates the in-memory account and writes the
 * whole record back with saveAccount. When this account is the active one, whose name is stored
 * under "account_active", the change is also copied into the matching "account_*" key of the
 * default SharedPreferences. fillValues runs last, once all preferences are looked up, to show the
 * stored values.
 */
package net.valvoza.jabiru.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.method.DigitsKeyListener;
import android.widget.Toast;

import net.valvoza.jabiru.R;

public class AccountSettings extends PreferenceActivity {

	private EditTextPreference pref_name, pref_jabberid, pref_password,
			pref_resource, pref_host, pref_port;
	private ListPreference pref_security;
	private CheckBoxPreference pref_active, pref_legacyssl, pref_compression;
	private Preference pref_remove;
	private SharedPreferences sp;
	/**
	 * Loaded once in onCreate and changed by every listener. Each save writes all of its fields,
	 * so it must hold the latest value of each.
	 */
	private AccountHelper.Account account;
	/**
	 * True when this account's name equals "account_active". While that key is unset, the account
	 * named "Default" counts as active.
	 */
	private boolean account_active;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.account_settings);

		// Must run before getAccount, which opens the database through this context.
		AccountHelper.setContext(this);

		account = AccountHelper.getAccount(getIntent().getDataString());
		if (account == null) {
			finish();
			return;
		}
		
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		account_active = account.name != null && account.name.equals(sp.getString("account_active", "Default"));

		pref_name = (EditTextPreference) findPreference("account_name");
		pref_name.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,Object newValue) {
						String newname = (String)newValue;
						// Empty or unchanged names are ignored without notice. A name for which
						// getAccount already finds a record gets a toast instead of a rename.
						if (!account.name.equals(newname) && newname.length() != 0) {
							if (AccountHelper.getAccount(newname) == null) {
								AccountHelper.updateAccountName(account.name,newname);
								account.name = newname;
								pref_name.setSummary(newname);
								
								// Writing the new name to "account_active" keeps this account
								// active; otherwise the stored name would no longer match it.
								if (account_active) {
									SharedPreferences.Editor sped = sp.edit();
									sped.putString("account_active", account.name);
									sped.commit();								
								}
							}
							else {
								showToastNotification(R.string.account_settings_name_already);
							}
						}
						// Returning false stops the preference from storing the text itself. The
						// name is kept only in the database and shown through the summary set
						// above.
						return false;
					}
				});
		pref_active = (CheckBoxPreference) findPreference("account_activex");
		pref_active.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean res = false;
						// Only turning the account on is accepted. Unchecking returns false, so
						// the box stays checked until another account is activated.
						if (!account_active) {
							res = true;
							account_active = true;

							// Copies every field of this record into the account_* keys, writing
							// the port as a string, so the active settings match this account from
							// now on.
							SharedPreferences.Editor sped = sp.edit();
							sped.putString("account_active", account.name);
							sped.putString("account_jabberid", account.jabberid);
							sped.putString("account_password", account.password);
							sped.putString("account_resource", account.resource);
							sped.putString("account_host", account.host);
							sped.putString("account_port", String.valueOf(account.port));
							sped.putString("account_security", account.security);
							sped.putBoolean("account_legacyssl", account.legacyssl);
							sped.putBoolean("account_compression", account.compression);
							sped.commit();
						}
						return res;
					}
				});
		pref_jabberid = (EditTextPreference) findPreference("account_jabberidx");
		pref_jabberid
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Only the presence of "@" is checked. A value without it is not written
						// to the account, nor kept by the preference.
						if (newValue != null
								&& newValue.toString().contains("@")) {
							pref_jabberid.setSummary((CharSequence) newValue);
							account.jabberid = (String) newValue;
							AccountHelper.saveAccount(account);
							
							if (account_active) {
								SharedPreferences.Editor sped = sp.edit();
								sped.putString("account_jabberid", (String) newValue);
								sped.commit();								
							}
						} else {
							showToastNotification(R.string.account_settings_jabberid_error);
							return false;
						}
						// Returning true lets the preference store and show the accepted text.
						return true;
					}
				});
		pref_password = (EditTextPreference) findPreference("account_passwordx");
		pref_password
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// The password is saved as typed, with no check and no summary.
						account.password = (String) newValue;
						AccountHelper.saveAccount(account);
						
						if (account_active) {
							SharedPreferences.Editor sped = sp.edit();
							sped.putString("account_password", (String) newValue);
							sped.commit();								
						}
						return true;
					}
				});
		pref_resource = (EditTextPreference) findPreference("account_resourcex");
		pref_resource
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean res = false;
						// The string from the edit dialog is saved as it is; an empty resource is
						// accepted.
						if (newValue != null) {
							res = true;
							pref_resource.setSummary((CharSequence) newValue);
							account.resource = (String) newValue;
							AccountHelper.saveAccount(account);
							
							if (account_active) {
								SharedPreferences.Editor sped = sp.edit();
								sped.putString("account_resource", (String) newValue);
								sped.commit();								
							}
						}
						return res;
					}
				});
		pref_host = (EditTextPreference) findPreference("account_hostx");
		pref_host.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean res = false;
						if (newValue != null) {
							res = true;
							pref_host.setSummary((CharSequence) newValue);
							account.host = (String) newValue;
							AccountHelper.saveAccount(account);
							
							if (account_active) {
								SharedPreferences.Editor sped = sp.edit();
								sped.putString("account_host", (String) newValue);
								sped.commit();								
							}
						}
						return res;
					}
				});
		pref_port = (EditTextPreference) findPreference("account_portx");
		// getInstance(true, true) also lets a sign and a decimal point be typed, so the text still
		// has to be parsed below.
		pref_port.getEditText().setKeyListener(DigitsKeyListener.getInstance(true,true));
		pref_port.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,Object newValue) {
						
						Integer port;
						
						try {
							// Example: "5223" parses and is saved. "52.5" or an empty field throws
							// and ends in the catch below. "-1" and "0" parse but are refused by
							// the check.
							port = new Integer((String)newValue);
							
							if (port <= 0) {
								showToastNotification(R.string.number_error);
								return false;
							}
						}
						catch (Exception e) {
							showToastNotification(R.string.number_error);
							return false;
						}
						
						account.port = port;
						AccountHelper.saveAccount(account);

						pref_port.setSummary((CharSequence) newValue);
							
						if (account_active) {
							SharedPreferences.Editor sped = sp.edit();
							// Stored as the original string, the same String form the activation
							// listener writes and AccountsSettings parses.
							sped.putString("account_port", (String) newValue);
							sped.commit();								
						}
								
						return true;
					}
				});
		pref_security = (ListPreference) findPreference("account_securityx");
		pref_security
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// The summary shows the raw value chosen from the list, as fillValues does
						// for the stored value.
						pref_security.setSummary((CharSequence) newValue);
						account.security = (String) newValue;
						AccountHelper.saveAccount(account);

						if (account_active) {
							SharedPreferences.Editor sped = sp.edit();
							sped.putString("account_security", (String) newValue);
							sped.commit();								
						}

						return true;
					}
				});
		pref_legacyssl = (CheckBoxPreference) findPreference("account_legacysslx");
		pref_legacyssl.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,Object newValue) {
						
						// A CheckBoxPreference passes its new state as a Boolean.
						account.legacyssl = (Boolean)newValue;
						AccountHelper.saveAccount(account);
						
						if (account_active) {
							SharedPreferences.Editor sped = sp.edit();
							sped.putBoolean("account_legacyssl", (Boolean)newValue);
							sped.commit();								
						}
								
						return true;
					}
				});
		pref_compression = (CheckBoxPreference) findPreference("account_compressionx");
		pref_compression.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,Object newValue) {
						
						account.compression = (Boolean)newValue;
						AccountHelper.saveAccount(account);
						
						if (account_active) {
							SharedPreferences.Editor sped = sp.edit();
							sped.putBoolean("account_compression", (Boolean)newValue);
							sped.commit();								
						}
								
						return true;
					}
				});
		
		pref_remove = findPreference("account_remove");
		pref_remove
			.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						AlertDialog.Builder alert = new AlertDialog.Builder(AccountSettings.this);
		
						alert.setTitle(R.string.account_settings_remove);
						alert.setMessage(R.string.sure);
		
						alert.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// At least one account must remain, so removal is refused
										// when count() reports one or fewer. An error inside
										// count() gives 0, which also refuses.
										if (AccountHelper.count() <= 1) {
											showToastNotification(R.string.account_settings_remove_failone);
										}
										else {
											// The active account cannot be removed; another
											// account must be activated first.
											if (account_active) {
												showToastNotification(R.string.account_settings_remove_failactive);
											}
											else {	
												AccountHelper.removeAccount(account.name);
												// Closes this screen because its account no longer
												// exists; AccountsSettings rebuilds its list in
												// onResume.
												finish();
											}
										}
									}
								});
						alert.setNegativeButton(R.string.cancel, null);
						alert.show();
		
						return false;
					}
				});
		
		fillValues();
	}

	/**
	 * Shows a short toast with the given string resource.
	 */
	protected void showToastNotification(int message) {
		Toast tmptoast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		tmptoast.show();
	}

	private void fillValues() {
		pref_name.setText(account.name);
		pref_active.setChecked(account_active);
		pref_jabberid.setText(account.jabberid);
		pref_password.setText(account.password);
		pref_resource.setText(account.resource);
		pref_host.setText(account.host);
		pref_port.setText(String.valueOf(account.port));
		pref_security.setValue(account.security);
		pref_legacyssl.setChecked(account.legacyssl);
		pref_compression.setChecked(account.compression);
		
		pref_name.setSummary(account.name);
		// New accounts start with an empty jabberid, so the summary shows a prompt string instead
		// of a blank.
		pref_jabberid.setSummary(account.jabberid.length() == 0 ? getString(R.string.account_settings_jabberid_enter) : account.jabberid);
		pref_resource.setSummary(account.resource);
		pref_host.setSummary(account.host);
		pref_port.setSummary(String.valueOf(account.port));
		pref_security.setSummary(account.security);
	}

}
