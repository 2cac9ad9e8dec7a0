/*
 * Keeps one process-wide, read-only SQLite handle to a country numbering-plan database shipped in
 * the app's assets as MCC.db. initialize must run first: it builds the single instance, which
 * copies the asset to the database path when no openable file exists there, then opens it
 * read-only. getInstance throws until then. query, rawQuery and getCountries run on that shared
 * handle, and finish closes it and clears the instance, so a later initialize starts over.
 */
package com.obvatia.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CountryDBConnector extends SQLiteOpenHelper {
	private static final String DB_FILE_NAME = "MCC.db";
	/**
	 * The package name fills %s, pointing at the file SQLiteOpenHelper creates for DB_FILE_NAME,
	 * so the asset copy overwrites the helper's empty database.
	 */
	private static final String DB_PATH_FORMAT = "/data/data/%s/databases/MCC.db";
	private static final String DB_COUNTRY_TABLE = "numberplan";
	private static final int DB_VERSION = 1;

	private String fileNameDB;
	/**
	 * The read-only handle set by openDataBase; null before initialize and after finish.
	 */
	private SQLiteDatabase sqlite;
	private static CountryDBConnector instance = null;
	
	/**
	 * The schema arrives with the copied asset, so the helper's create and upgrade callbacks have
	 * nothing to build.
	 */
	public void	onCreate(SQLiteDatabase db) {} // Nothing to do
	public void	onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {} //nothing to do so far

	
	private void createDataBase( Context ctx ) throws SQLException {        

	    if (!existsDataBase()) {
	        Log.i(getClass().getSimpleName(), "creates new database");
	        //By calling this method an empty database will be created into the default system path
	        //of our application so we are going to be able to overwrite that database with our database.
	        this.getReadableDatabase();
	        // Closing releases the helper's own handle, so the file is not held open while the
	        // asset is written over it.
	        this.close();
	        try {
	        	// sqlite is still null here, so restoreDataBase just copies, without closing or
	        	// reopening anything.
	        	restoreDataBase(ctx);
	        } catch (SQLException e) {
	        	throw e;
	        }
	    } else {
	        Log.i(getClass().getSimpleName(), "will use existing database");
	    }
	}

	private boolean existsDataBase() {		
		SQLiteDatabase checkDB = null;
		try {
			// A file counts as present only if it opens; a missing or unopenable file throws
			// SQLiteException, leaves checkDB null, and so leads to a fresh copy.
			checkDB = SQLiteDatabase.openDatabase(fileNameDB, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			//database doesn't exist yet.
		} finally {
			if (checkDB != null) {
				checkDB.close();
			}
		}
		return checkDB != null ? true : false;
	}

	//Copies database from local assets-folder to the just created empty database in the
	//system folder, from where it can be accessed and handled.
	private void copyDataBase(Context ctx) throws SQLException{
		    InputStream inputFile  = null;
		    OutputStream outputFile = null;
		    try {
		    	inputFile = ctx.getAssets().open(DB_FILE_NAME);
		    	outputFile = new FileOutputStream(fileNameDB);
		    	byte[] buffer = new byte[1024];
		    	int length;
		    	// Copies in 1024-byte chunks until read reports end of stream.
		    	while ((length = inputFile.read(buffer))>0){
		    		outputFile.write(buffer, 0,length);
		    	}
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	// Any IOException from opening the asset or writing the file is rethrown as
		    	// SQLException naming both files; the finally block closes whichever streams were
		    	// opened.
		    	throw new SQLException(String.format("Error copying DB file %s to %s", DB_FILE_NAME, fileNameDB)+" "+e.getMessage());
		    } finally {
                if(inputFile!=null) {
                    try {
                        inputFile.close();
                    }
                    catch(IOException ignore) {}
                }
                if(outputFile != null) {
                    try {
                        outputFile.close();
                    }
                    catch(IOException ignore) {}
                }
		    }
	}

	//Opens the local database read-only and keeps it for use by the other methods.
	private void openDataBase() throws SQLException	{
		sqlite = SQLiteDatabase.openDatabase(fileNameDB, null, SQLiteDatabase.OPEN_READONLY);
	}

	private void closeDataBase()  throws SQLException {
	    if(sqlite != null && sqlite.isOpen()) {
	    	sqlite.close();
	    	sqlite = null;
	    }
	}
	
	private CountryDBConnector(Context ctx) throws SQLException {
		super(ctx, DB_FILE_NAME, null, DB_VERSION);
		 // The path must be set before createDataBase, because existsDataBase and copyDataBase
		 // both read fileNameDB.
		 fileNameDB = String.format(DB_PATH_FORMAT, ctx.getPackageName());
		 createDataBase(ctx); 
	}
	
	/**
	 * Synchronized so concurrent first calls create one instance; once it exists, later calls do
	 * nothing.
	 */
	public synchronized static void initialize(Context ctx) throws SQLException {
		if (instance == null) {
			instance = new CountryDBConnector(ctx);
			instance.openDataBase();
	    	Log.i(CountryDBConnector.class.getSimpleName(), "Database initialized");
	    }
	}

	public static void finish() throws SQLException {
		if (instance != null ){
			instance.closeDataBase();
			// After this, getInstance throws until initialize runs again.
			instance = null;
	    	Log.i(CountryDBConnector.class.getSimpleName(), "Database finalized");
    	}
	}

	/**
	 * Overwrites the database file from the asset again; an open handle is closed first and
	 * reopened afterwards, so callers keep a usable connection.
	 */
	public synchronized void restoreDataBase(Context ctx) throws SQLException {
		boolean wasOpen = (sqlite != null && sqlite.isOpen());
		if ( wasOpen ){
	    	closeDataBase();
	    }
	    copyDataBase(ctx);
	    if ( wasOpen ){
	    	openDataBase();
	    }
	}

	public synchronized static CountryDBConnector getInstance() throws SQLException {
		if (instance == null) {
			throw new SQLException("initialize() must be called prior obtaining an instance");
		}
		return instance;
	}	
	public synchronized Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) throws SQLException {
		// Passes no GROUP BY or HAVING, and the caller owns and closes the returned cursor.
		Cursor cursor=sqlite.query(table, columns, selection, selectionArgs, null, null, orderBy);
		return cursor;
	}
	public synchronized Cursor rawQuery(String sql) throws SQLException {
		// Runs sql as given, with no bind arguments.
		Cursor cursor=sqlite.rawQuery(sql, null);
		return cursor;
	}


	public Cursor getCountries() {
		// Columns come back in a fixed order, so readers can use indexes 0 to 5 (COUNTRYDESC
		// through NATPREFIX), with rows sorted by country description.
		String str = "SELECT COUNTRYDESC, ISO2, MCC, COUNTRYCODE, INTPREFIX, NATPREFIX" + 
					 " FROM "+DB_COUNTRY_TABLE + 
					 " ORDER BY COUNTRYDESC ASC";
		return rawQuery(str);
	}
}
