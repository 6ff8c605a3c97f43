/*
 * Stores chat account records in the private SQLite database "account.db", one row per account in
 * table account, keyed by name. Every public method opens the database through open(), using the
 * context last given to setContext. It then runs one query or change and closes the database
 * again, turning failures into null, false or 0 instead of exceptions. Only saveAccount creates
 * the table, after a replace fails, so reads made before the first save fail and report null or 0.
 */
package net.valvoza.jabiru.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;

public class AccountHelper {

	/**
	 * One row of table account. Name is the primary key, so saving a record whose name already
	 * exists replaces that row.
	 */
	public static class Account {
		String name; /* primary key */
		String jabberid;
		String password;
		String resource;
		String host;
		int port;
		String security;
		boolean legacyssl;
		boolean compression;
	}

	/**
	 * Shared by all methods. Each settings activity sets it in onCreate before using the helper.
	 */
	private static Context context;

	public static void setContext(Context context) {
		AccountHelper.context = context;
	}

	/**
	 * Returns null if opening fails, including when setContext was never called, because the
	 * resulting exception is caught here. Every caller checks for null before use.
	 */
	public static SQLiteDatabase open() {
		SQLiteDatabase db = null;

		try {
			db = context.openOrCreateDatabase("account.db",
					Context.MODE_PRIVATE, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return db;
	}

	/**
	 * Names come back sorted. An empty table gives an empty list, while a failed query, such as
	 * one run before the table exists, gives null.
	 */
	public static ArrayList<String> listAccounts() {
		SQLiteDatabase db;
		ArrayList<String> accounts;

		db = open();
		if (db == null)
			return null;

		try {
			accounts = new ArrayList<String>();

			Cursor cursor = db
					.rawQuery("SELECT name FROM account ORDER BY name", null);
			while (cursor.moveToNext()) {
				accounts.add(cursor.getString(0));
			}

			cursor.close();
			db.close();

		} catch (Exception e) {
			db.close();
			return null;
		}

		return accounts;
	}

	private static void createTableAccount(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE account (name text primary key,"
				+ "jabberid text,password text,resource text,host text,port integer,security text,legacyssl int,compression int"
				+ ")");
		return;
	}

	/**
	 * Returns null both when no row has this name and when the query fails, so callers cannot tell
	 * the two apart.
	 */
	public static Account getAccount(String name) {
		SQLiteDatabase db;
		Account account = null;

		db = open();
		if (db == null)
			return null;

		try {
			Cursor cursor = db
					.rawQuery(
							"SELECT name,jabberid,password,resource,host,port,security,legacyssl,compression FROM account WHERE name = ?",
							new String[] { name });
			if (cursor.moveToNext()) {
				account = new Account();
				account.name = cursor.getString(0);
				account.jabberid = cursor.getString(1);
				account.password = cursor.getString(2);
				account.resource = cursor.getString(3);
				account.host = cursor.getString(4);
				account.port = cursor.getInt(5);
				account.security = cursor.getString(6);
				// Flags are kept as integers and only 1 reads as true; saveAccount writes 1 or 0.
				account.legacyssl = cursor.getInt(7)==1;
				account.compression = cursor.getInt(8)==1;
			}

			cursor.close();
			db.close();

		} catch (Exception e) {
			db.close();
			return null;
		}

		return account;
	}
	
	/**
	 * Returns true whenever update does not throw, even if no row had oldname. If another row
	 * already uses newname, the primary key makes update throw and false is returned.
	 */
	public static boolean updateAccountName(String oldname,String newname) {
		SQLiteDatabase db;
		ContentValues cv;

		db = open();
		if (db == null)
			return false;
		
		cv = new ContentValues();
		cv.put("name", newname);
		
		try {
			db.update("account",cv, "name = ?", new String[] { oldname });
		} catch (Exception e) {
			db.close();
			return false;
		}
		db.close();

		return true;

	}

	public static boolean removeAccount(String name) {
		SQLiteDatabase db;

		db = open();
		if (db == null)
			return false;

		try {
			db.delete("account", "name = ?", new String[] { name });
		} catch (Exception e) {
			db.close();
			return false;
		}
		db.close();

		return true;
	}
	
	/**
	 * Counts rows with a non-null name. Returns 0 when the database or the table is missing.
	 */
	public static int count() {
		SQLiteDatabase db;
		int cnt = 0;

		db = open();
		if (db == null)
			return 0;

		try {
			Cursor cursor = db.rawQuery("SELECT COUNT(name) FROM account",
					null);
			cursor.moveToFirst();
			cnt = cursor.getInt(0);
			cursor.close();
		} catch (Exception e) {
			db.close();
			return 0;
		}
		db.close();

		return cnt;
	}

	public static boolean saveAccount(Account account) {
		SQLiteDatabase db;
		ContentValues cv;

		db = open();
		if (db == null)
			return false;

		cv = new ContentValues();
		cv.put("name", account.name);
		cv.put("jabberid", account.jabberid);
		cv.put("password", account.password);
		cv.put("resource", account.resource);
		cv.put("host", account.host);
		cv.put("port", account.port);
		cv.put("security", account.security);
		cv.put("legacyssl", account.legacyssl ? 1 : 0);
		cv.put("compression", account.compression ? 1 : 0);

		try {
			// Inserts the row, or replaces the row that has the same name.
			db.replaceOrThrow("account", null, cv);
		} catch (SQLiteException e) {
			// table may not exist yet: create it and retry
			try {
				// CREATE TABLE has no IF NOT EXISTS clause. If the first failure had another cause
				// and the table already exists, this throws and the save returns false.
				createTableAccount(db);
				db.replaceOrThrow("account", null, cv);
			} catch (Exception ex) {
				db.close();
				return false;
			}
		} catch (Exception e) {
			db.close();
			return false;
		}
		db.close();

		return true;
	}
}
