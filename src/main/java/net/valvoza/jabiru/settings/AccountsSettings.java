/*
 * Lists every stored account as a checkbox in the "account_accounts" category, with the account
 * named by "account_active" checked. Tapping a checkbox opens AccountSettings for that account.
 * The list is rebuilt in onResume, so renames, removals and activations made there show on return.
 * When no account is stored, updateAccounts first saves one named "Default" from the
 * single-account keys in SharedPreferences, so the list is never empty.
 */
package net.valvoza.jabiru.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import net.valvoza.jabiru.R;

public class AccountsSettings extends PreferenceActivity {

	private PreferenceCategory account_accounts;
	private Preference account_add;
	private ArrayList<String> accounts;
	private SharedPreferences sp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.accounts_settings);
		
		AccountHelper.setContext(this);

		sp = PreferenceManager.getDefaultSharedPreferences(this);

		account_accounts = (PreferenceCategory) findPreference("account_accounts");
		
		account_add = findPreference("account_add");
		account_add.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {
					AlertDialog.Builder alert = new AlertDialog.Builder(AccountsSettings.this);
	
					alert.setTitle(R.string.account_settings_add);
	
					// Set an EditText view to get user input
					final EditText input = new EditText(AccountsSettings.this);
					alert.setView(input);
	
					alert.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Empty names are ignored, and a name that getAccount already
									// finds gets a toast instead.
									if (input.getText().length() != 0) {
										if (AccountHelper.getAccount(input.getText().toString()) == null) {
											AccountHelper.Account account = new AccountHelper.Account();
											account.name = input.getText().toString();
											// Empty strings rather than null, because
											// AccountSettings.fillValues calls length() on the
											// jabberid.
											account.jabberid = new String();
											account.password = new String();
											account.resource = "Jabiru";
											account.host = new String();
											account.port = 5222;
											account.security = "enabled";
											account.legacyssl = false;
											account.compression = false;
											AccountHelper.saveAccount(account);
											updateAccounts();
										}
										else {
											showToastNotification(R.string.account_settings_name_already);
										}
									}
								}
							});
	
					alert.setNegativeButton(R.string.cancel, null);
					alert.show();
	
					return false;
				}
			});
	}
	
	protected void showToastNotification(int message) {
		Toast tmptoast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		tmptoast.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateAccounts();
	}
	
	private void updateAccounts() {
		
		accounts = AccountHelper.listAccounts();
		// accounts is null when the query fails, for example on first run before the table exists.
		// The save below then creates the table.
		if (accounts == null || accounts.size() == 0) {
			AccountHelper.Account account = new AccountHelper.Account();
			account.name = "Default";
			account.jabberid = sp.getString("account_jabberid","");
			account.password = sp.getString("account_password","");
			account.resource = sp.getString("account_resource", "Jabiru");
			account.host = sp.getString("account_host","");
			// The port is kept as a string in SharedPreferences and parsed here, falling back to
			// "5222".
			account.port = new Integer(sp.getString("account_port","5222"));
			account.security = sp.getString("account_security","enabled");
			account.legacyssl = sp.getBoolean("account_legacyssl", false);
			account.compression = sp.getBoolean("account_compression", false);
			AccountHelper.saveAccount(account);

			if (accounts == null)
				accounts = new ArrayList<String>();
			// Added to the local list instead of reading the database again.
			accounts.add("Default");
		}
		
		// Clears old entries so that each call rebuilds the list without duplicates.
		account_accounts.removeAll();

		String account_active = sp.getString("account_active","Default");
		
		for (final String account : accounts) {
			CheckBoxPreference chp = new CheckBoxPreference(this);
			chp.setTitle(account);
			chp.setChecked(account.equals(account_active));
			// Returning false leaves the checkbox unchanged, so the check mark only reflects the
			// active account; the tap just opens that account's settings.
			chp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						Intent i = new Intent(AccountsSettings.this,AccountSettings.class);
						// The account name travels as the intent's data string, which
						// AccountSettings passes to getAccount.
						i.setData(Uri.parse(account));
						startActivity(i);
						return false;
					}
				});
			account_accounts.addItemFromInflater(chp);

		}
	}
}
