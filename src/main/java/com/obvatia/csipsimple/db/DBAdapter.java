/*
 * Stores SIP accounts in one SQLite table, one row per SipProfile with a column for each profile
 * field. DatabaseHelper creates the table the first time the database is opened, and on a version
 * change it drops the table and builds it again. open() sets the db field that getAccount,
 * insertAccount, updateAccount and getNbrOfAccount all use, so it must run before them, and
 * close() releases the database again. getValues builds the column values that both insert and
 * update write, and getAccount reads the same columns back into a new profile.
 */
package com.obvatia.csipsimple.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.csipsimple.api.SipProfile;

/**
 * The SIP accounts database: one row per SipProfile. Open it before use and close it after.
 */
public class DBAdapter {
	/**
	 * These go to SQLiteOpenHelper; raising DATABASE_VERSION makes onUpgrade run and drop every
	 * stored account.
	 */
	private static final String DATABASE_NAME = "sip_accounts.db";
	private static final int DATABASE_VERSION = 1;
	private static final String ACCOUNTS_TABLE = "accounts";

	private static final String FIELD_ID = "id";
	private static final String FIELD_DISPLAY_NAME = "display_name";
	private static final String FIELD_WIZARD = "wizard";
	private static final String FIELD_ACC_ID = "acc_id";
	private static final String FIELD_REG_URI = "reg_uri";
	private static final String FIELD_REG_TIMEOUT = "reg_timeout";
	private static final String FIELD_KA_INTERVAL = "ka_interval";
	private static final String FIELD_REALM = "realm";
	private static final String FIELD_SCHEME = "scheme";
	private static final String FIELD_USERNAME = "username";
	private static final String FIELD_DATATYPE = "datatype";
	private static final String FIELD_DATA = "data";

	/**
	 * getAccount finds each column by name with getColumnIndex, so reordering this array shifts no
	 * field.
	 */
	private static final String[] ACCOUNT_COLUMNS = { FIELD_ID, FIELD_DISPLAY_NAME, FIELD_WIZARD,
			FIELD_ACC_ID, FIELD_REG_URI, FIELD_REG_TIMEOUT, FIELD_KA_INTERVAL, FIELD_REALM,
			FIELD_SCHEME, FIELD_USERNAME, FIELD_DATATYPE, FIELD_DATA };

	/**
	 * When insertAccount sets no id, AUTOINCREMENT makes SQLite pick an id larger than any this
	 * table has used before.
	 */
	private static final String CREATE_ACCOUNTS_TABLE = "CREATE TABLE " + ACCOUNTS_TABLE + " ("
			+ FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ FIELD_DISPLAY_NAME + " TEXT, "
			+ FIELD_WIZARD + " TEXT, "
			+ FIELD_ACC_ID + " TEXT, "
			+ FIELD_REG_URI + " TEXT, "
			+ FIELD_REG_TIMEOUT + " INTEGER, "
			+ FIELD_KA_INTERVAL + " INTEGER, "
			+ FIELD_REALM + " TEXT, "
			+ FIELD_SCHEME + " TEXT, "
			+ FIELD_USERNAME + " TEXT, "
			+ FIELD_DATATYPE + " INTEGER, "
			+ FIELD_DATA + " TEXT);";

	/**
	 * getWritableDatabase in open() calls onCreate when the file has no schema yet, and onUpgrade
	 * when the stored version is lower than DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_ACCOUNTS_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// No rows are migrated: the table is rebuilt empty.
			db.execSQL("DROP TABLE IF EXISTS " + ACCOUNTS_TABLE);
			onCreate(db);
		}
	}

	private final DatabaseHelper databaseHelper;
	/**
	 * Stays null until open() runs; every query method dereferences it, so calling one first
	 * throws NullPointerException.
	 */
	private SQLiteDatabase db;

	public DBAdapter(Context context) {
		databaseHelper = new DatabaseHelper(context);
	}

	/**
	 * Returning this lets callers chain the call onto construction, as new DBAdapter(ctx).open().
	 */
	public DBAdapter open() {
		db = databaseHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// db still points at the closed database afterwards, so any further query needs open()
		// again.
		databaseHelper.close();
	}

	/**
	 * A negative id gives a new, unsaved profile; an id with no row gives null.
	 */
	public SipProfile getAccount(long accountId) {
		// This check runs before any query, so it works even on an adapter that was never opened.
		if (accountId < 0) {
			return new SipProfile();
		}
		SipProfile account = null;
		// id is the primary key, so the query matches at most one row.
		Cursor c = db.query(ACCOUNTS_TABLE, ACCOUNT_COLUMNS, FIELD_ID + " = ?",
				new String[] { String.valueOf(accountId) }, null, null, null);
		try {
			if (c.moveToFirst()) {
				account = new SipProfile();
				account.id = c.getInt(c.getColumnIndex(FIELD_ID));
				account.display_name = c.getString(c.getColumnIndex(FIELD_DISPLAY_NAME));
				account.wizard = c.getString(c.getColumnIndex(FIELD_WIZARD));
				account.acc_id = c.getString(c.getColumnIndex(FIELD_ACC_ID));
				account.reg_uri = c.getString(c.getColumnIndex(FIELD_REG_URI));
				account.reg_timeout = c.getInt(c.getColumnIndex(FIELD_REG_TIMEOUT));
				account.ka_interval = c.getInt(c.getColumnIndex(FIELD_KA_INTERVAL));
				account.realm = c.getString(c.getColumnIndex(FIELD_REALM));
				account.scheme = c.getString(c.getColumnIndex(FIELD_SCHEME));
				account.username = c.getString(c.getColumnIndex(FIELD_USERNAME));
				account.datatype = c.getInt(c.getColumnIndex(FIELD_DATATYPE));
				account.data = c.getString(c.getColumnIndex(FIELD_DATA));
			}
		} finally {
			// finally closes the cursor even when a column read throws.
			c.close();
		}
		return account;
	}

	/**
	 * Stores the profile under its own id when it has one (>= 0), else under a new id.
	 * Returns the row id, or -1 on failure.
	 */
	public long insertAccount(SipProfile account) {
		ContentValues values = getValues(account);
		// For example, a profile with id 7 is stored as row 7; if row 7 already exists,
		// SQLiteDatabase.insert reports the failure by returning -1.
		if (account.id >= 0) {
			values.put(FIELD_ID, account.id);
		}
		return db.insert(ACCOUNTS_TABLE, null, values);
	}

	/**
	 * Returns true when the profile's row was updated.
	 */
	public boolean updateAccount(SipProfile account) {
		// update returns the number of rows changed, so an id with no row gives 0 and therefore
		// false.
		return db.update(ACCOUNTS_TABLE, getValues(account), FIELD_ID + " = ?",
				new String[] { String.valueOf(account.id) }) > 0;
	}

	public int getNbrOfAccount() {
		// queryNumEntries returns a long, which is narrowed to int here.
		return (int) DatabaseUtils.queryNumEntries(db, ACCOUNTS_TABLE);
	}

	/**
	 * The id is left out, so an update never changes a row's id and insertAccount adds it only
	 * when the profile has one.
	 */
	private ContentValues getValues(SipProfile account) {
		ContentValues values = new ContentValues();
		values.put(FIELD_DISPLAY_NAME, account.display_name);
		values.put(FIELD_WIZARD, account.wizard);
		values.put(FIELD_ACC_ID, account.acc_id);
		values.put(FIELD_REG_URI, account.reg_uri);
		values.put(FIELD_REG_TIMEOUT, account.reg_timeout);
		values.put(FIELD_KA_INTERVAL, account.ka_interval);
		values.put(FIELD_REALM, account.realm);
		values.put(FIELD_SCHEME, account.scheme);
		values.put(FIELD_USERNAME, account.username);
		values.put(FIELD_DATATYPE, account.datatype);
		values.put(FIELD_DATA, account.data);
		return values;
	}
}
