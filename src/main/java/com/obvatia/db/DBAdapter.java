package com.obvatia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.csipsimple.utils.Log;
import com.obvatia.entity.ObvatiaContact;
import com.obvatia.entity.ObvatiaPhone;
import com.obvatia.utils.PhoneUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

/**
* Database Helper class for easier SQLite database handling
* 
* Also handles obvatia messages
*
*/

public class DBAdapter extends SQLiteOpenHelper {
	
	static String TAG = DBAdapter.class.getSimpleName();

	// FIELDS
	private static final String LOG_TAG = DBAdapter.class.getSimpleName();
	
	private static String DB_PATH = "";
	private static final String DB_NAME = "obvatia.db";
	
	private static final int DB_VERSION = 6;
	
	private SQLiteDatabase myDataBase; 
	
	private final Context myContext;
	
	private static DBAdapter mDBConnection;

	/**
	 * Constructor
	 * Store a reference to the context which was provided
	 * @param context
	 */
	private DBAdapter(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.myContext = context;
	}

	/**
	 * Return a singleton instance of this database.
	 * @param context	Activity which requests the database
	 * @return DBAdapter instance
	 * @throws SQLException
	 */
	public static synchronized DBAdapter getInstance(Context context) throws SQLException {

		// The first call opens a writable database and keeps it; later calls ignore their context
		// and return the same instance until close() clears it.
		if(mDBConnection == null) {
			mDBConnection = new DBAdapter(context);
			mDBConnection.openDataBase();
		}
		return mDBConnection;
	}

	/**
	 * Creates an empty database on the system if needed and rewrites it with the database from the assets.
	 * @deprecated
	 * @throws SQLException
	 */
	@SuppressWarnings("unused")
	@Deprecated
	public void createDataBase() throws SQLException {
		boolean dbExist = checkDataBase();
		if(!dbExist){
			this.getReadableDatabase();
		}
		try {
			copyDataBase();
		} catch (IOException e) {
			throw new SQLException("Error copying database " + DB_NAME + " : " + e.getMessage());
		}
	}

	/**
	 * Check if the database file already exists. 
	 * @return true if the database exists, false otherwise
	 * @deprecated
	 */
	@Deprecated
	private boolean checkDataBase(){
		SQLiteDatabase checkDB = null;
		try{
			String myPath = DB_PATH + DB_NAME;
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
		}catch(SQLiteException e){
			//database does't exist yet.
		}
		if(checkDB != null) {
			checkDB.close();
		}
		return checkDB != null ? true : false;
	}

	/**
   * Copies your database from your local assets-folder to the just created empty database in the
   * system folder, from where it can be accessed and handled.
   * @deprecated
   */
	@Deprecated
	private void copyDataBase() throws IOException{
		//Open your local db as the input stream
		InputStream myInput = null;
		OutputStream myOutput = null;
		try {
			myInput = myContext.getAssets().open(DB_NAME);
			// Path to the just created empty db
			String outFileName = DB_PATH + DB_NAME;
			//Open the empty db as the output stream
			myOutput = new FileOutputStream(outFileName);
			//transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the copy.
			while ((length = myInput.read(buffer))>0){
				myOutput.write(buffer, 0, length);
			}
			Log.i(LOG_TAG, "Copied assets "+DB_NAME+" to " + outFileName);
		} finally {
			//Close the streams
			if(myOutput != null) {
	      myOutput.flush();
	      myOutput.close();
			}
			if(myInput!= null) {
				myInput.close();
			}
		}
	}

	/**
	 * Open the database 
	 * @throws SQLException
	 */
	private void openDataBase() throws SQLException {
		myDataBase = this.getWritableDatabase();
		Log.i(LOG_TAG, "Opened data base " + myDataBase.getPath());
	}
	
	@Override
	public synchronized void close() {
		if (myDataBase != null) {
			myDataBase.close();
			Log.i(LOG_TAG, "Closed data base " + myDataBase.getPath());
			myDataBase = null;
		}
		super.close();
		// Clearing the singleton here makes the next getInstance build and open a new helper
		// instead of returning one whose database is closed.
		mDBConnection = null;
	}

	// Create Phone and History Tables
  private static final String CREATE_TABLE_MOBYLERPHONE="CREATE TABLE MOBYLERPHONE ( " +
      "_id INTEGER, " +
      "contactid NUMERIC, " +
      "display_name TEXT, " +
      "phonenumber TEXT, " +
      "ismobyler NUMERIC, " +
    	"invitecount NUMERIC, " +
      "PRIMARY KEY(phonenumber, contactid))";

  /**
   * With a composite primary key, _id is not a rowid alias and is never auto-assigned, so inserts
   * must supply it. The same _id may repeat across usernames.
   */
  private static final String CREATE_TABLE_MOBYLERHISTORY="CREATE TABLE MOBYLERHISTORY ( " +
  "_id INTEGER NOT NULL, " +
  "username TEXT, " +
  "calltype NUMERIC, " +
  "timestamp NUMERIC, " +
  "duration NUMERIC, " +
  "destination TEXT, " +
  "contactname TEXT, " +
  "msg TEXT, " +
  "read BOOLEAN NOT NULL DEFAULT 0, " +
  "PRIMARY KEY (_id, username))";

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		Log.i(LOG_TAG, "Creating database "+DB_NAME);
		db.execSQL(CREATE_TABLE_MOBYLERPHONE);
    db.execSQL(CREATE_TABLE_MOBYLERHISTORY);
	}	
	
	private static final String DROP_TABLE_MOBYLERPHONE = 
	    "DROP TABLE IF EXISTS MOBYLERPHONE";	
	
	private static final String DROP_TABLE_MOBYLERHISTORY = 
      "DROP TABLE IF EXISTS MOBYLERHISTORY";	
	
	/**
	 * Any version change drops both tables and recreates them empty, so all phones and history are
	 * lost; there is no stepwise migration.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	   db.execSQL(DROP_TABLE_MOBYLERPHONE);
	   db.execSQL(DROP_TABLE_MOBYLERHISTORY);
	   onCreate(db);
	}

	public Cursor selectRecordsFromDB(String tableName, String[] tableColumns, String whereClase, 
																		String[] whereArgs, String groupBy, String having, String orderBy) {
		return myDataBase.query(tableName, tableColumns, whereClase, whereArgs, groupBy, having, orderBy);
	}
	
	/**
	 * Every cell is read with getString, so numbers come back as text and NULL cells as null. A
	 * closed database yields an empty list rather than an exception.
	 */
	public ArrayList<ArrayList<String>> selectRecordsFromDBList(String tableName, String[] tableColumns, String whereClase, 
																		String[] whereArgs, String groupBy, String having, String orderBy) {
		ArrayList<ArrayList<String>> retList = new ArrayList<ArrayList<String>>();
		ArrayList<String> list = new ArrayList<String>();
		
		if (myDataBase != null && myDataBase.isOpen()) {
			Cursor cursor = myDataBase.query(tableName, tableColumns, whereClase, whereArgs, groupBy, having, orderBy);
			if (cursor.moveToFirst()) {
				do {
					list = new ArrayList<String>();
					for (int i=0;i<cursor.getColumnCount();i++) {
						list.add(cursor.getString(i));
					}
					retList.add(list);
				}while(cursor.moveToNext());
			}
			if (cursor != null) {
			  cursor.close();
			}
		}
		return retList;
	}

	/**
	 * Returns 0 when the database is not open, which differs from the -1 that
	 * SQLiteDatabase.insert returns on a failed insert.
	 */
	public long insertRecordsInDB(String tableName, String nullColumnHack, ContentValues initialValues) {
		if (myDataBase != null && myDataBase.isOpen()) {
			return myDataBase.insert(tableName, nullColumnHack, initialValues);
		}
		return 0;
	}
	
	/**
	 * Updates the records in the database given an upgraded set of information
	 * @param tableName		Table to update records in
	 * @param initialValues	New values to be placed into records
	 * @param where			Sets the criteria that needs to be met in order for a record to be updated
	 * @param wargs			Allows arguments to be inserted into the where criteria from the arraylist selectionArgs.
	 * @return				true if at least one row was updated
	 */
	public boolean updateRecordInDB(String tableName, ContentValues initialValues, String where, String[] wargs) {
		if (myDataBase != null && myDataBase.isOpen()) {
			return myDataBase.update(tableName, initialValues, where, wargs) > 0;
		}
		return false;
	}

	/**
	 * No open check: after close() myDataBase is null and this call throws NullPointerException.
	 */
	public int updateRecordsInDB(String tableName, ContentValues initialValues, String where, String[] wargs) {
		return myDataBase.update(tableName, initialValues, where, wargs);
	}
	
	public int deleteRecordInDB(String tableName, String whereClause, String[] whereArgs) {
    return myDataBase.delete(tableName, whereClause, whereArgs);
  }


  /**
   * Supply an already built SQL Query
   * @param sql			The SQL query to be executed
   * @param selectionArgs	Arguments built in to WHERE criteria in query
   * @return				Cursor pointing to found records
   */
	public Cursor selectRecordsFromDB(String sql, String[] selectionArgs) {
		return myDataBase.rawQuery(sql, selectionArgs);
	}
	
	/**
   * Supply an already built SQL Query and get the data back as ArrayList of Strings
   * @param query			The SQL query to be executed
   * @param selectionArgs	Arguments built in to WHERE criteria in query
   * @return				List of found records, each as a list of column values
   */
  public ArrayList<ArrayList<String>> selectRecordsFromDBList(String query, String[] selectionArgs) {

    ArrayList<ArrayList<String>> retList = new ArrayList<ArrayList<String>>();
    ArrayList<String> list = new ArrayList<String>();
   
    Cursor cursor = myDataBase.rawQuery(query, selectionArgs);
    if (cursor.moveToFirst()) {
      do {
        list = new ArrayList<String>();
        for (int i=0;i<cursor.getColumnCount();i++) {
          list.add(cursor.getString(i));
        }
        retList.add(list);
      }while(cursor.moveToNext());
    }

    if (null != cursor && !cursor.isClosed())
      cursor.close();
    return retList;
  }

	/* -------------------------------- OBVATIA -------------------------- */
  
  public ArrayList<Integer> getContactIdsHavingObvatia() {
    
    ArrayList<Integer> ret = new ArrayList<Integer>();
    Cursor cursor = myDataBase.rawQuery("SELECT contactid from MOBYLERPHONE WHERE contactid > 0 ", null);
    if (cursor.moveToFirst()) {
      do {
        ret.add(cursor.getInt(0));
      }while(cursor.moveToNext());
    }

    if (null != cursor && !cursor.isClosed())
      cursor.close();
    return ret;
  }
  
  /**
   * Keyed by phone number; the value is the invite count, and a NULL count reads as 0.
   */
  public Hashtable<String, Integer> getAllObvatiaPhones() {
    Hashtable<String, Integer> ret = new Hashtable<String, Integer>();

    Cursor cursor = myDataBase.query(PHONE_TABLENAME, new String[] { "phonenumber", "invitecount" }, "ismobyler = 1", null, null, null, null);
    if (cursor.moveToFirst()) {
      do {
        ret.put(cursor.getString(0), cursor.getInt(1));
      }while(cursor.moveToNext());
    }
    if (null != cursor && !cursor.isClosed())
      cursor.close();
    return ret;
  }
  
  public static final String DISPLAY_NAME = "display_name";
  public static final String CONTACT_ID = BaseColumns._ID;

  /**
   * Includes _id because CursorAdapter needs that column.
   */
  public Cursor getObvatiaContactsList() {
    return myDataBase.query(PHONE_TABLENAME, new String[] { DISPLAY_NAME, "phonenumber", "_id" }, "ismobyler = 1", null, null, null, DISPLAY_NAME + " ASC");
  }

  /*--------------------- CALL LOG ---------------------------*/

  public static final int ID_COLUMN_INDEX = 0;
  public static final int CALL_TYPE_COLUMN_INDEX = 1;
  public static final int DATE_COLUMN_INDEX = 2;
  public static final int DURATION_COLUMN_INDEX = 3;
  public static final int NUMBER_COLUMN_INDEX = 4;
  public static final int CALLER_NAME_COLUMN_INDEX = 5;
  public static final int MSG_COLUMN_INDEX = 6;

  private static final String[] calls_projection = { BaseColumns._ID, "calltype", "timestamp", "duration", "destination", "contactname", "username" };

  /**
   * Excludes calltypes 12, 14 and 15; 14 and 15 are the message types used below. The result is
   * null when the database is not open.
   */
  public Cursor getCallLogs(String username) {
    if(myDataBase != null && myDataBase.isOpen()) {
      return myDataBase.query(HISTORY_TABLENAME, calls_projection, "username=? and calltype not in (12,14,15)", new String[] {username} ,null, null, "timestamp DESC");
    } else {
      return null;
    }
  }

  /**
   * A negative logId returns null. String.valueOf turns a null username into the text "null", so
   * that case matches no row instead of binding NULL.
   */
  public Cursor getCallLog(String username, int logId) {
    if((logId >= 0) && (myDataBase != null)) {
      return myDataBase.query(HISTORY_TABLENAME, calls_projection, "_id =" + logId + " and username = ?" , new String[] { String.valueOf(username) }, null, null, null);
    } else {
      return null;
    }
  }

  /**
   * Returns the highest _id stored for this username, or 0 when the user has no history rows.
   */
  public long getLastHistoryId(String username) {
    long msgId = 0;
    if(myDataBase != null) {
      Cursor cursor = myDataBase.query(HISTORY_TABLENAME, new String[] { "_id" }, "username = ?", new String[] { username }, null, null, "_id DESC LIMIT 1");
      if (cursor != null) {
        if (cursor.moveToFirst())
          msgId = cursor.getLong(0);
        cursor.close();
      }     
    }
    return msgId;
  }   
  
  public boolean deleteOneCallLog(String username, long calllogId)
  {    
    return (myDataBase.delete(HISTORY_TABLENAME, "_id =" + calllogId + " and username = ?" , new String[] { String.valueOf(username) }) > 0);
  }

  /**
   * Removes only call entries; messages with calltype 14 or 15 are kept. Use deleteAllHistory to
   * remove both.
   */
  public boolean deleteAllCallLogs(String username) {
    return (myDataBase.delete(HISTORY_TABLENAME, "username = ? and calltype not in ( 12,14,15 )", new String[] { username }) > 0);
  }
  
  /*--------------------- MESSAGES ---------------------------*/
  
  public static final String HISTORY_TABLENAME = "MOBYLERHISTORY";
  public static final String PHONE_TABLENAME = "MOBYLERPHONE";

  public static final String MSG_CALLTYPE_SELECTION = "username = ? AND calltype in ( 14,15 )";
  public static final String THREAD_SELECTION = "username = ? AND destination like ? AND calltype in (14,15)";
  
  public Cursor getMessagesOverview(String username) {
    if(myDataBase != null) {
      String[] columns = new String[] { 
          BaseColumns._ID, 
          "calltype", 
          "destination", 
          "contactname", 
          "msg",
          "min(read) AS isread", 
          "max(timestamp) AS timestamp", 
          "count(read) AS counter", 
          "count(read) - sum(read) AS unread"};
      // Grouped by destination. isread is 1 only when every message is read, and unread = count -
      // sum(read); for example, 5 messages with 3 read give counter 5, unread 2 and isread 0. The
      // LIMIT is appended to the ORDER BY text and keeps the 25 most recent threads.
      Cursor cursor = myDataBase.query(HISTORY_TABLENAME, columns, MSG_CALLTYPE_SELECTION, new String[] { username }, "destination", null, "timestamp DESC LIMIT " + CONVERSATIONS_CONTACTS_LIMIT);
      return cursor;
    } else {
      return null;
    }
  }

  /**
   * The destination becomes a LIKE pattern. "+Obvatia" becomes "Obvatia". A value longer than 10
   * characters keeps its last 10 behind a leading "%" for a suffix match; for example,
   * "+15551234567" becomes "%5551234567". Shorter values are used as given.
   */
  private static String threadPattern(String destination) {
    if(destination.equals("+Obvatia")) {
      destination = destination.substring(1);
    } else if(destination.length() > 10) {
      destination = destination.substring(destination.length() - 10);
      destination = "%" + destination;
    }
    return destination;
  }

  /**
   * The messages with this destination, matched through threadPattern.
   */
  public Cursor getConversation(String username, String destination) {
    destination = threadPattern(destination);
    
    // conversation query columns
    String[] columns = new String[] { 
        BaseColumns._ID, 
        "calltype", 
        "timestamp", 
        "destination",
        "contactname", 
        "msg"
        };
    Cursor cursor = myDataBase.query(HISTORY_TABLENAME, columns, THREAD_SELECTION, new String[] { username, destination }, null, null, "timestamp ASC");
    return cursor;
  }

  /**
   * The destination is matched like getConversation's. The result is 0 when nothing matches.
   */
  public long getLastMsgId(String username, String destination) {
    long msgId = 0;
    if(myDataBase != null) {
      Cursor cursor = myDataBase.query(HISTORY_TABLENAME, new String[] { "_id" }, THREAD_SELECTION, new String[] { username, threadPattern(destination) }, null, null, "_id DESC LIMIT 1");
      if (cursor != null) {
        if (cursor.moveToFirst())
          msgId = cursor.getLong(0);
        cursor.close();
      }     
    }
    return msgId;
  }   
  
  /**
   * Marks all messages in a thread as read.
   * @param remoteFrom Marks all messages from this remoteFrom as being read, matched like getConversation's
   * 
   * @return boolean Returns true if the update succeeded, false otherwise
   */
  public boolean markConversationAsRead(String user, String remoteFrom)
  {
    ContentValues args = new ContentValues();
    args.put("read", true);
    return myDataBase.update(HISTORY_TABLENAME, args, THREAD_SELECTION, new String[] { user, threadPattern(remoteFrom) }) > 0;
  }

  /**
   * Needs at least 10 characters after trimPhone; a shorter id makes substring throw
   * StringIndexOutOfBoundsException.
   */
  public boolean deleteConversation(String user, String id) {
    id = PhoneUtils.trimPhone(id);
    String where = "%" + id.substring(id.length() - 10);
    return myDataBase.delete(HISTORY_TABLENAME, THREAD_SELECTION, new String[]{ user, where}) > 0;
  }

  public boolean deleteAllConversation(String username)
  {
    return myDataBase.delete(HISTORY_TABLENAME, "calltype in (14,15) AND username = ?", new String[] { username }) > 0;
  }
  
  /* ----------------------- HISTORY cleanup ----------------------- */

  public static final int CONVERSATIONS_CONTACTS_LIMIT = 25;
  
  /**
   * Get all conversations that have more than a certain number of messages in the thread
   * 
   * @param username  The account where those messages are stored
   * @param limit     The limit above which to apply the cleanup
   * 
   * @return  ArrayList<String> destinations of those conversations
   */
  public ArrayList<String> getAboveLimitConversations(String username, int limit) {
    ArrayList<String> destinations = new ArrayList<String>();

    if(myDataBase != null) {
      
      // Only destinations with more than limit messages of calltype 14 or 15 are returned. limit
      // is an int, so concatenating it into HAVING adds only digits.
      Cursor cursor = myDataBase.query(HISTORY_TABLENAME, new String[] { "destination", "count(destination) AS counter" }, 
          MSG_CALLTYPE_SELECTION, 
          new String[] { username }, "destination", "counter > " + limit, null);
      if(cursor != null) {
        while (cursor.moveToNext())
        {
          String destination = cursor.getString(cursor.getColumnIndex("destination"));
          destinations.add(destination);
        }
        if (cursor != null) {
          cursor.close();
        }
        if(destinations.size() > 0)
          Log.d(LOG_TAG, "found " + destinations.size() + " conversations above limit");
      }
    }
    
    return destinations;
  }
  
  /**
   * Deletes the oldest messages of a conversation so that only the newest ones up to the limit remain
   * 
   * @param username    The account where those messages are stored
   * @param destination The conversation to clean up
   * @param limit       The limit above which to apply the cleanup
   */
  public void deleteOldMessagesByConversation(String username, String destination, int limit) {
    Cursor cursor = myDataBase.query(HISTORY_TABLENAME, new String[] { "timestamp" }, 
         "destination = ? AND username = ? AND calltype in ( 14,15 )", new String[] { destination, username }, null, null, "timestamp DESC");
    if(cursor != null) {
      int count = cursor.getCount();
      int countToDelete = count - limit;
      if(countToDelete > 0) {
        Log.d(LOG_TAG, "found "+countToDelete+" messages to delete for destination = " + destination);
        
        // get the timestamp marking the oldest message allowed and delete all before
        cursor.move(limit);
        long earliestDate = cursor.getLong(0);
        if(cursor != null) {
          cursor.close();
        }

        int numberDeleted = myDataBase.delete(HISTORY_TABLENAME, 
            "destination = ? AND timestamp < ? AND username = ? AND calltype in ( 14,15 )", 
            new String[] { destination,  earliestDate + "", username });
        Log.d(LOG_TAG, "Deleted "+numberDeleted+" messages for destination = " + destination);
      } else {
        cursor.close();
      }
    }
  }
  
  /**
   * Removes every call and message row for the user regardless of calltype.
   */
  public void deleteAllHistory(String username) {
      myDataBase.delete(HISTORY_TABLENAME, "username = ?", new String[] { username });
  }
  
  public SQLiteDatabase getDatabaseInstance() {
    return myDataBase;
  }
  

  /* ----------------------------------------------------------- */
  
  public Cursor getAllContactsFromObvatiaTable(String name){
    if(!TextUtils.isEmpty(name)){
      return myDataBase.rawQuery("SELECT distinct(contactid), display_name , ismobyler, _id from MOBYLERPHONE where display_name LIKE ? order by display_name ASC", new String[] { "%" + name + "%" });
    }else{
      return myDataBase.rawQuery("SELECT distinct(contactid), display_name, ismobyler, _id from MOBYLERPHONE order by display_name ASC",null);
    }
  }
  
  public Cursor getObvatiaContactsFromObvatiaTable(String name){
    if(!TextUtils.isEmpty(name)){
      return myDataBase.rawQuery("SELECT distinct(contactid), display_name, ismobyler, _id from MOBYLERPHONE where display_name LIKE ? and ismobyler = 1 order by display_name ASC", new String[] { "%" + name + "%" });
    }else{
      return myDataBase.rawQuery("SELECT distinct(contactid), display_name, ismobyler, _id from MOBYLERPHONE where ismobyler = 1 order by display_name ASC",null);
    }
  }
  
  /**
   * Keeps looping to the end, so with several numbers the last row wins. Returns null when the
   * contact has no Obvatia number.
   */
  public String getObvatiaContactNumber(int cID){
    Cursor c = myDataBase.rawQuery("SELECT distinct(phonenumber), _id from MOBYLERPHONE where contactid = "+cID+" and ismobyler = 1",null);
    
    String number = null;
    
    c.moveToFirst();
    while(!c.isAfterLast()){
      number = c.getString(0);
      c.moveToNext();
    }
    c.close();
    
    return number;
  }
  
  public ArrayList<String> getAllNumbersFromObvatiaDatabase(){
    ArrayList<String> obvatiaNumbers  = new ArrayList<String>();
    Cursor c = myDataBase.rawQuery("SELECT phonenumber from MOBYLERPHONE",null);
    c.moveToFirst();
    while(!c.isAfterLast()){
      obvatiaNumbers.add(c.getString(0));
      c.moveToNext(); 
    }
    c.close();
    return obvatiaNumbers;
  }
  
  public ArrayList<String> getAllContactIDsFromObvatiaDatabase(){
    ArrayList<String> obvatiaNumbers  = new ArrayList<String>();
    Cursor c = myDataBase.rawQuery("SELECT contactid from MOBYLERPHONE",null);
    c.moveToFirst();
    while(!c.isAfterLast()){
      obvatiaNumbers.add(c.getString(0));
      c.moveToNext(); 
    }
    c.close();
    return obvatiaNumbers;
  }

  /**
   * Check wheter a phone is obvatia in the database
   * 
   * @param number the phone number to be checked against Obvatia table
   * @param id the ID to use for checking in case number does not provide a match
   * 
   * @return boolean true if it is a Obvatia, false otherwise
   */
  public boolean isObvatia(String number, String id){
    String sql;
    String[] sqlArgs;
    if(number.length() > 10) {
      sql = "SELECT REPLACE(phonenumber, '-', '') from MOBYLERPHONE where phonenumber like ? and ismobyler = 1";
      sqlArgs = new String[] { "%" + PhoneUtils.trimPhone(number.substring(number.length() - 10)) };
    } else {
      sql = "SELECT REPLACE(phonenumber, '-', '') from MOBYLERPHONE where phonenumber = ? and ismobyler = 1";
      sqlArgs = new String[] { String.valueOf(PhoneUtils.trimPhone(number)) };
    }
    Cursor ismobyler = myDataBase.rawQuery(sql, sqlArgs);
    boolean isObvatia = ((ismobyler.getCount() > 0) ? true : false);
    ismobyler.close();
    if(!isObvatia && id != null) {
      isObvatia = isObvatiaViaID(id);
    }
    return isObvatia;
  }

  /**
   * The table is keyed by contact id, so each later phone of a contact overwrites the earlier one
   * and only the last phone per contact is kept.
   */
  public Hashtable<String, ObvatiaPhone> prepareNumbersForCheckbulk(Context context, String query) {

    Hashtable<String, ObvatiaPhone> obvatiaNumbers = new Hashtable<String, ObvatiaPhone>();

    Cursor c = PhoneUtils.getContactsCursor(context.getContentResolver(), "");

    c.moveToFirst();
    while (!c.isAfterLast()) {

      ArrayList<ObvatiaPhone> contactNumbers = PhoneUtils.getContactPhones(context.getContentResolver(), c.getString(c.getColumnIndex(BaseColumns._ID)));

      for (ObvatiaPhone number : contactNumbers) {
        String id = c.getString(c.getColumnIndex(BaseColumns._ID));
        ObvatiaPhone p = new ObvatiaPhone(number.number);
        p.id = id;
        p.parent = new ObvatiaContact(Integer.parseInt(id), c.getString(c.getColumnIndex(DISPLAY_NAME)));
        obvatiaNumbers.put(id, p);
      }
      c.moveToNext();
    }

    c.close();
    return obvatiaNumbers;
  }
  
  /**
   * Any row with this _id counts, whatever its ismobyler value.
   */
  public boolean isObvatiaViaID(String id) {
    Cursor c = myDataBase.rawQuery("SELECT * from MOBYLERPHONE where _id = ?", new String[] { String.valueOf(id) });
    boolean isObvatia = ((c.getCount() > 0) ? true : false);
    c.close();
    return isObvatia;
  }
}
