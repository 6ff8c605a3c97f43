/*
 * Keeps a chat history in an SQLite file in a jabiru folder on external storage, buffering logged
 * messages in memory and writing them in batches. logMessage queues a message. When 15 are waiting
 * it flushes at once; otherwise it re-arms a 100-second timer. Both paths end in CommitTask, which
 * drains the shared queue into one transaction and resolves each sender to a contact row through a
 * static id cache. Tables are created lazily: an SQLiteException during lookup or insert is taken
 * as a missing table, which is then created and the step retried. The list methods open their own
 * connection per call and return null when storage or the query fails.
 */
package net.valvoza.jabiru.history;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class HistoryHelper {
	
	static int messageCounter = 0;
	/**
	 * Maps a jabber id to its contact row id so later commits skip the database lookup; once an id
	 * is cached, nick changes for that contact are no longer written.
	 */
	static ConcurrentHashMap<String, Integer> contactsCache = new ConcurrentHashMap<String, Integer>();	
	/**
	 * Messages waiting to be written; filled by logMessage and drained by CommitTask, which may
	 * run on another thread.
	 */
	private static ConcurrentLinkedQueue<HMessage> buffer = new ConcurrentLinkedQueue<HMessage>();
	
	/**
	 * The task currently scheduled on timer, if any; commit and logMessage cancel it before
	 * replacing it.
	 */
	private static CommitTask commitTask = null;
	private static Timer timer = null;
	
	/* opens database */
	public static SQLiteDatabase open() {
		// Returns null when external storage is not mounted, the jabiru directory cannot be made,
		// or opening fails; callers must check for null and close the handle themselves.
		SQLiteDatabase db = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File appDir = new File(Environment.getExternalStorageDirectory().toString() + "/jabiru");
			if (!appDir.exists()) appDir.mkdir();
			if (appDir.isDirectory()) {
				try {
					db = SQLiteDatabase.openOrCreateDatabase(appDir.toString()+"/history.db", null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return db;
	}
	
	/* returns a list of contacts with stored conversations */
	public static ArrayList<HContact> listContacts() {
		SQLiteDatabase db = open();
		if (db == null) return null;
		
		ArrayList<HContact> hcl = null;
		// An empty list means no contacts are stored; null means the query failed, for example
		// before the contact table has been created.
		try {
			hcl = new ArrayList<HContact>();
			Cursor c = db.rawQuery("SELECT id,nick,jabberid FROM contact ORDER BY nick,jabberid", null);
			while (c.moveToNext()) {
				HContact hc = new HContact();
				hc.id = c.getInt(0);
				hc.nick = c.getString(1);
				hc.jabberid = c.getString(2);
				hcl.add(hc);
			}
			c.close();
			db.close();
		} catch (Exception e) {
			db.close();
			return null;
		}
		
		return hcl;
	}
	
	/* returns a page of stored messages */
	public static ArrayList<HMessage> listMessages(int contact_id, int limit, int offset, Date since) {
		SQLiteDatabase db = open();
		if (db == null) return null;
		
		ArrayList<HMessage> hcm = null;
		try {
			hcm = new ArrayList<HMessage>();
			// Moves the caller's Date to 23:59:59 of the same day, so the page covers that whole
			// day; the Date object passed in is changed. The cut-off is compared in seconds since
			// the epoch, the unit CommitTask stores.
			since.setHours(23);
			since.setMinutes(59);
			since.setSeconds(59);			
			// Newest first, so with limit 20 an offset of 20 returns the second page of older
			// messages.
			String sql = "SELECT direction,time,body FROM message WHERE contact_id = "+contact_id+
			" AND time <= "+((int)(since.getTime()/1000))+" ORDER BY time DESC LIMIT "+limit+" OFFSET "+offset;			
			Cursor c = db.rawQuery(sql, null);						
			while (c.moveToNext()) {
				HMessage hm = new HMessage();
				hm.direction = c.getInt(0);
				// Stored seconds are multiplied back to milliseconds for Date.
				hm.time = new Date(((long)c.getInt(1))*1000);
				hm.body = c.getString(2);
				hcm.add(hm);
			}
			c.close();
			db.close();
		} catch (Exception e) {			
			db.close();
			return null;
		}
		
		return hcm;
	}
	
	/* selects the contact from database (null if not exists) */
	private static HContact getContact(SQLiteDatabase db, String jabberid) {
		HContact hc = null;
		Cursor c = db.rawQuery("SELECT id, nick FROM contact WHERE jabberid = ?", new String[] { jabberid });
		if (c.getCount() == 0) {
			c.close();
			return hc;
		}
		c.moveToFirst();
		hc = new HContact();
		hc.id = c.getInt(0);
		hc.nick = c.getString(1);
		hc.jabberid = jabberid;
		// A null nick becomes an empty string so the equals check in CommitTask always has an
		// object to call on.
		if (hc.nick == null) hc.nick = new String();
		c.close();
		return hc;
	}
	
	private static void createTableContact(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE contact (id integer primary key autoincrement,jabberid text unique,nick text)");
	}
	
	private static void createTableMessage(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE message (contact_id integer,direction integer,time numeric,body text)");
	}
	
	private static int createContact(SQLiteDatabase db, String jabberid, String nick) {
		ContentValues cv = new ContentValues();
		cv.put("jabberid", jabberid);
		cv.put("nick", nick);
		// Returns the new row id; a jabberid already present breaks the unique constraint and
		// throws.
		return (int)db.insertOrThrow("contact", null, cv);		
	}
	
	private static void updateContact(SQLiteDatabase db, int id, String nick) {
		ContentValues cv = new ContentValues();
		cv.put("nick", nick);
		db.update("contact", cv, "id = "+id, null);
	}
	
	private static void createMessage(SQLiteDatabase db, int contact_id, int direction, int time, String body) {
		ContentValues cv = new ContentValues();
		cv.put("contact_id", contact_id);
		cv.put("direction", direction);
		cv.put("time", time);
		cv.put("body", body);
		db.insertOrThrow("message", null, cv);
	}
	
	public static void commit() {
		commit(false);
	}

	public static void commit(boolean sync) {
		// A pending timed task is cancelled so its timer will not fire it, and that same task is
		// then run now; with none pending a fresh task is made. The field is cleared afterwards so
		// the next logMessage schedules a new one.
		if (commitTask != null) commitTask.cancel();			
		else commitTask = new CommitTask();
		
		// With sync the flush runs on the calling thread; otherwise it runs on a new thread.
		if (sync) commitTask.run();
		else new Thread(commitTask).start();
		
		commitTask = null;
	}
	
	public static synchronized void logMessage(String jabberid, String nick, int direction, Date time, String body) {
		
		HMessage mmsg = new HMessage();
		mmsg.jabberid = jabberid;
		mmsg.nick = nick;
		mmsg.direction = direction;
		mmsg.time = time;
		mmsg.body = body;
		buffer.add(mmsg);
		// Example: with 14 messages queued, the 15th triggers an immediate asynchronous commit.
		// Each earlier message restarts the timer, so 100 quiet seconds after the last message
		// flush the rest.
		if (buffer.size() >= 15) { // flush buffer on 15 messages
			commit();
		}
		else {
			// flush after 100 seconds; the timer set for the message before is ended
			if (timer != null) timer.cancel();
			// A new Timer is made each time because a cancelled Timer cannot schedule further
			// tasks.
			timer = new Timer();
			if (commitTask != null) commitTask.cancel();			
			commitTask = new CommitTask();
			timer.schedule(commitTask, 100000);
		}
	}	
	
	
	static class HMessage{			
			public String jabberid;
			public String nick;
			public int direction;
			public Date time;
			public String body;
	} 
	
	public static class HContact {
		int id;
		String jabberid, nick;
	}
	
	static class CommitTask extends TimerTask {
		
		public synchronized void run() {			
			// Nothing queued means no database is opened.
			if (HistoryHelper.buffer.size() == 0) return;
			
			SQLiteDatabase db = open();				
			if (db == null) return;
			try {
				db.beginTransaction();
			} catch (Exception e) {
				return;
			}
			
			// Every message polled here goes into the same transaction, including any added while
			// the loop runs.
			while (true) {
				HMessage mmsg = HistoryHelper.buffer.poll();
				if (mmsg == null) break;
				
				int contact_id = -1;				
				if (HistoryHelper.contactsCache.containsKey(mmsg.jabberid)) {					
					contact_id = HistoryHelper.contactsCache.get(mmsg.jabberid);
				}
				else {
					try {
						HContact contact = HistoryHelper.getContact(db, mmsg.jabberid);
						if (contact == null) {
							contact_id = HistoryHelper.createContact(db, mmsg.jabberid, mmsg.nick);
						}
						else {
							if (!contact.nick.equals(mmsg.nick)) HistoryHelper.updateContact(db, contact.id, mmsg.nick);
						}					
						// An existing contact keeps its id; its stored nick is replaced when the
						// message carries a different one.
						if (contact != null) contact_id = contact.id;
					} catch (SQLiteException e) {
						// create and re-try
						try {
							// Any SQLite failure during lookup is treated as a missing contact
							// table: the table is created and the contact inserted, and if that
							// also fails the commit stops.
							HistoryHelper.createTableContact(db);
							contact_id = HistoryHelper.createContact(db, mmsg.jabberid, mmsg.nick);
						} catch (Exception ee) {
							ee.printStackTrace();
							db.close();
							return;
						}
					} catch (Exception e) {
						db.close();
						return;
					}
	
					// -1 means no id was obtained, so the commit stops before writing the message.
					if (contact_id == -1) {
						db.close();
						return;
					}
					
					HistoryHelper.contactsCache.put(mmsg.jabberid, contact_id);
				}
						
				try {
					// Time is stored in whole seconds cast to int, the form listMessages compares
					// against.
					HistoryHelper.createMessage(db, contact_id, mmsg.direction, (int)(mmsg.time.getTime()/1000), mmsg.body);
				} catch (SQLiteException e) { // create table message and re-try
					try {
						HistoryHelper.createTableMessage(db);
						HistoryHelper.createMessage(db, contact_id, mmsg.direction, (int)(mmsg.time.getTime()/1000), mmsg.body);
					} catch (Exception ee) {
						ee.printStackTrace();
						db.close();
						return;
					}
				} catch (Exception e) {
					db.close();
					return;
				}			
			}
			try {
				// Marking success before endTransaction commits every insert of this batch
				// together.
				db.setTransactionSuccessful();				
				db.endTransaction();
				db.close();			
			} catch (Exception e) {
				return;
			}
			
		}
	}
	
}
