/*
 * Robolectric tests of the account screens: the AccountsSettings list, the per-account
 * AccountSettings editor and the accounts that AccountHelper stores. Helpers seed accounts, open
 * an editor by account name, call a preference's change or click listener directly and flatten a
 * stored account into one string for comparison. The tests cover moving the old flat preferences
 * into an account named "Default", editing and activating an account, renaming it and the rules
 * for removing one.
 */
package net.valvoza.jabiru.settings;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.*;
import android.net.Uri;
import android.preference.*;
import android.widget.EditText;
import net.valvoza.jabiru.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
	/**
	 * Default shared preferences, where the flat account_ keys and account_active are read back.
	 */
	SharedPreferences sp;

	@Before public void before() { T.noService(); sp = PreferenceManager.getDefaultSharedPreferences(T.app()); AccountHelper.setContext(T.app()); }

	/**
	 * Saves a blank account; legacyssl and compression keep the Account defaults, which str shows
	 * as false false.
	 */
	static void account(String name) {
		AccountHelper.Account a = new AccountHelper.Account();
		a.name = name; a.jabberid = a.password = a.host = ""; a.resource = "Jabiru"; a.port = 5222; a.security = "enabled";
		AccountHelper.saveAccount(a);
	}

	/**
	 * Gives "jabberid password resource host port security legacyssl compression". A blank account
	 * reads "  Jabiru  5222 enabled false false", because its empty fields leave doubled spaces.
	 * An unknown name makes getAccount return null, so this throws.
	 */
	static String str(String name) {
		AccountHelper.Account d = AccountHelper.getAccount(name);
		return d.jabberid + " " + d.password + " " + d.resource + " " + d.host + " " + d.port + " " + d.security + " " + d.legacyssl + " " + d.compression;
	}

	/**
	 * The editor learns which account to edit from the intent's data Uri.
	 */
	static AccountSettings open(String name) {
		return Robolectric.buildActivity(AccountSettings.class, new Intent(T.app(), AccountSettings.class).setData(Uri.parse(name))).setup().get();
	}

	/**
	 * Returns the listener's verdict, where false means the value was refused.
	 */
	static boolean change(PreferenceActivity a, String key, Object v) { Preference p = a.findPreference(key); return p.getOnPreferenceChangeListener().onPreferenceChange(p, v); }

	/**
	 * A null input is for a confirmation dialog with no text field, so only the positive button is
	 * pressed.
	 */
	static void click(PreferenceActivity a, String key, String input) {
		Preference p = a.findPreference(key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (input != null) T.find(d.getWindow().getDecorView(), EditText.class).get(0).setText(input);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		T.idle();
	}

	static void toast(int id) { assertEquals(T.app().getString(id), ShadowToast.getTextOfLatestToast()); }

	/**
	 * Opening the list turns the flat preferences into the "Default" account.
	 */
	@Test public void listMigratesFlatPrefsAndAddsAccounts() {
		sp.edit().putString("account_jabberid", "me@x.org").putString("account_password", "pw").putString("account_resource", "r").putString("account_host", "h")
			.putString("account_port", "5223").putString("account_security", "required").putBoolean("account_legacyssl", true).putBoolean("account_compression", true).commit();
		AccountsSettings a = Robolectric.buildActivity(AccountsSettings.class).setup().get();
		assertEquals("me@x.org pw r h 5223 required true true", str("Default"));
		PreferenceCategory cat = (PreferenceCategory) a.findPreference("account_accounts");
		// The empty name adds nothing: after it and "Work", the category holds two entries.
		click(a, "account_add", "");
		click(a, "account_add", "Work");
		assertEquals(2, cat.getPreferenceCount());
		assertEquals("Default", cat.getPreference(0).getTitle());
		assertTrue(((CheckBoxPreference) cat.getPreference(0)).isChecked());
		assertEquals("Work", cat.getPreference(1).getTitle());
		assertFalse(((CheckBoxPreference) cat.getPreference(1)).isChecked());
		assertEquals("  Jabiru  5222 enabled false false", str("Work"));
		// A duplicate name is refused with a toast, and the count stays at two.
		click(a, "account_add", "Work");
		toast(R.string.account_settings_name_already);
		assertEquals(2, AccountHelper.listAccounts().size());
	}

	/**
	 * The editor's keys end in x, so they never clash with the flat keys they are copied to.
	 */
	@Test public void editActivateAndRename() {
		account("Default"); account("Work");
		AccountSettings a = open("Work");
		change(a, "account_jabberidx", "bad");
		toast(R.string.account_settings_jabberid_error);
		// Both port 0 and a non-number are refused. The toast is reset so that each pass checks
		// its own toast.
		for (String bad : new String[] {"0", "x"}) {
			ShadowToast.reset();
			assertFalse(change(a, "account_portx", bad));
			toast(R.string.number_error);
		}
		assertEquals("  Jabiru  5222 enabled false false", str("Work"));
		change(a, "account_jabberidx", "w@x.org"); change(a, "account_passwordx", "pw"); change(a, "account_resourcex", "r"); change(a, "account_hostx", "h");
		change(a, "account_portx", "5223"); change(a, "account_securityx", "required"); change(a, "account_legacysslx", true); change(a, "account_compressionx", true);
		// Edits reach only the stored account, and the flat keys stay empty until activation.
		assertNull(sp.getString("account_jabberid", null));
		// Activating copies all eight values to the flat keys and records the name in
		// account_active.
		assertTrue(change(a, "account_activex", true));
		assertEquals("Work w@x.org pw r h 5223 required true true", sp.getString("account_active", "") + " " + sp.getString("account_jabberid", "") + " "
			+ sp.getString("account_password", "") + " " + sp.getString("account_resource", "") + " " + sp.getString("account_host", "") + " "
			+ sp.getString("account_port", "") + " " + sp.getString("account_security", "") + " " + sp.getBoolean("account_legacyssl", false) + " " + sp.getBoolean("account_compression", false));
		change(a, "account_name", "Default");
		toast(R.string.account_settings_name_already);
		// Renaming the active account updates account_active and moves the data off the old name.
		change(a, "account_name", "Job");
		assertEquals("Job", sp.getString("account_active", ""));
		assertEquals("w@x.org pw r h 5223 required true true", str("Job"));
		assertNull(AccountHelper.getAccount("Work"));
	}

	@Test public void removeRules() {
		account("Default");
		AccountSettings d = open("Default");
		click(d, "account_remove", null);
		toast(R.string.account_settings_remove_failone);
		// "Default" is the active account, so the second attempt fails with a different toast.
		account("Work");
		click(d, "account_remove", null);
		toast(R.string.account_settings_remove_failactive);
		AccountSettings w = open("Work");
		click(w, "account_remove", null);
		assertNull(AccountHelper.getAccount("Work"));
		assertTrue(w.isFinishing());
	}
}
