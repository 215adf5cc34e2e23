/*
 * Keeps one shared SQLite helper for the torrent database and offers static queries on it. On
 * first open it creates two tables, torrents and file_list, which both carry the same hash column.
 * An upgrade from a schema older than 3 adds the file_progress column. The static helpers fetch
 * the database through getInstance, so they share that one helper. Two of them convert per-file
 * download choices between a string of "1"/"0" characters and a byte array.
 */
package com.valvivan.bittorrent;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class TorrentSQLHelper extends SQLiteOpenHelper {
	
    private static final String DATABASE_NAME = "torrent.db";
    /**
     * Raising this value triggers onUpgrade, which only handles a move to version 3.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String TAG = "TorrentSQLHelper";
    
    /* table names. */
    public static final String TABLE_NAME_TORRENTS = "torrents";
    public static final String TABLE_NAME_FILE_LIST = "file_list";

    /* column names. */
    public static final String COL_TORRENT_NAME = "name";
    public static final String COL_STATE = "state";
    public static final String COL_STATUS = "status";
    public static final String COL_PROGRESS = "progress";
    public static final String COL_DOWNLOADED_SIZE = "down_size";
    public static final String COL_UPLOADED_SIZE = "up_size";
    public static final String COL_HASH = "hash_info";
    public static final String COL_FILE_PRIORITIES = "file_priorities";
    public static final String COL_TYPE = "type";
    public static final String COL_SAVE_PATH = "save_path";
    public static final String COL_TID = "tid";
    public static final String COL_URI = "uri";
    public static final String	COL_HAS_METADATA = "has_metadata";
    public static final String	COL_FORCE_RECHECK = "force_recheck";
    public static final String COL_COMMENT = "comment";
    public static final String COL_CREATOR = "creator"; 
    public static final String COL_NUM_FILES = "num_files";
    public static final String COL_NUM_PIECES= "num_pieces";
    public static final String COL_TOTAL_SIZE = "total_size";
    public static final String COL_PIECE_SIZE = "piece_size";
    
    public static final String COL_FILE_NAME = "file_name";
    public static final String COL_FILE_SIZE = "file_size";
    public static final String COL_FILE_PROGRESS = "file_progress";
    public static final String COL_INDEX = "file_index";
    
    public static final String COL_ERROR = "error";
    
    
	/* Keep a single instance of SQLiteOpenHelper. */
    private static TorrentSQLHelper mInstance = null;
    
	/**
	 * Package-private so that callers normally go through getInstance and share one helper.
	 */
	TorrentSQLHelper(Context c) {
        super(c, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * Synchronized so that two threads calling this first cannot build two helpers. Only the first
     * Context passed in is kept; later calls ignore their argument.
     */
    public static synchronized TorrentSQLHelper getInstance(Context c)
    {
        if (mInstance == null)
            mInstance = new TorrentSQLHelper(c);
        return mInstance;
    }
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each torrent row gets an autoincrement _id, and its hash_info value matches the
		// hash_info stored on its file_list rows.
		String torrentsSql = "create table " + TABLE_NAME_TORRENTS + "(" + 
				" _id integer primary key autoincrement, " +
				COL_TORRENT_NAME + " text, " + 
				COL_STATE + " integer, " +
				COL_STATUS + " integer, " + 
				COL_PROGRESS + " real, " +
				COL_DOWNLOADED_SIZE + " integer, " +
				COL_UPLOADED_SIZE + " integer, " +
				COL_HASH + " text, " +
				COL_FILE_PRIORITIES + " text, " +
				COL_TYPE + " integer, " +
				COL_SAVE_PATH + " text, " +
				COL_TID + " integer, " +
				COL_URI + " text, " + 
				COL_HAS_METADATA + " integer, " +
				COL_FORCE_RECHECK + " integer, " +
				COL_COMMENT + " text, " +
				COL_CREATOR + " text, " + 
				COL_NUM_FILES + " integer, " +
				COL_NUM_PIECES + " integer, " +
				COL_TOTAL_SIZE + " integer, " +
				COL_PIECE_SIZE + " integer " +
				" );";
		db.execSQL(torrentsSql);
		
		// One row per file of a torrent, with COL_INDEX holding the file's position within that
		// torrent.
		String fileListSql = "create table " + TABLE_NAME_FILE_LIST + "(" + 
				" _id integer primary key autoincrement, " +
				COL_HASH + " text, " +
				COL_FILE_NAME + " text, " + 
				COL_FILE_SIZE + " integer, " +
				COL_FILE_PROGRESS + " integer, " +
				COL_INDEX + " integer " +
				" );";
		db.execSQL(fileListSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Util.debug(TAG, "__on__db_upgrade");
		// New installs already get file_progress from onCreate, so only databases created before
		// version 3 need the column added here.
		if (oldVersion < 3 && newVersion==3){
			String fileProgressSql = "alter table " + TABLE_NAME_FILE_LIST + " add column " +
				COL_FILE_PROGRESS + " integer ;";
			db.execSQL(fileProgressSql);
		}
	}
	
	/**
	 * Counts rows whose state is not 1; the preferences screen binds to the download service only
	 * when this is above zero. The long count is narrowed to int.
	 */
	public static int getActiveTorrentCount(Context context)
	{
		TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(context);
		SQLiteDatabase db = torrentsDB.getReadableDatabase();
		// state 1 means stopped
		String sql = "SELECT COUNT(*) FROM " + 
			TorrentSQLHelper.TABLE_NAME_TORRENTS + " WHERE " +
			TorrentSQLHelper.COL_STATE + " != 1";
		SQLiteStatement statement = db.compileStatement(sql);		
		long notStoppedCount = statement.simpleQueryForLong();
		statement.close();
		return (int)notStoppedCount;

	}

	/**
	 * Builds one character per file, for example [true, false, true] becomes "101". When the list
	 * is null, every filename is marked "1", so three names give "111".
	 */
	public static String priorityBooleanListToString(ArrayList<Boolean> file_priority, String[] filenames){
		String priorities = "";
		if (file_priority != null){
			for (int i=0; i<file_priority.size(); i++)
			{
				priorities += (file_priority.get(i) ? "1":"0");
			}
		}
		else{
			for (int i=0; i<Array.getLength(filenames); i++)
			{
				priorities += "1";
			}			
		}
		Util.debug(TAG, "priorityBooleanListToString:" + priorities);
		return priorities;
	}

	/**
	 * Reverses the string form, so "101" becomes {1, 0, 1}. Each character is parsed with
	 * Byte.valueOf, so any non-digit character throws NumberFormatException.
	 */
	public static byte[] priorityStringToArray(String priority){
		byte[] priorArray = new byte[priority.length()];
		for (int i=0; i<priority.length(); i++)
		{
			priorArray[i] = Byte.valueOf(Character.toString(priority.charAt(i)));
		}
		Util.debug(TAG, "priorityStringToArray___:" + priorArray);
		return priorArray;
	}
	
	/**
	 * Returns true if at least one torrent row has this hash, including when the hash appears more
	 * than once.
	 */
	public static boolean torrentExists(String info_hash, Context context)
	{
		boolean mExists = false;
		TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(context);
		SQLiteDatabase db = torrentsDB.getReadableDatabase();
		String sql = "SELECT COUNT(*) FROM " + 
			TorrentSQLHelper.TABLE_NAME_TORRENTS + " WHERE " +
			TorrentSQLHelper.COL_HASH +
			" = ?"; 
		Util.debug(TAG, sql);
		SQLiteStatement statement = db.compileStatement(sql);		
		// String.valueOf turns a null hash into the text "null", so bindString never receives
		// null.
		statement.bindString(1, String.valueOf(info_hash));
		
		long count = statement.simpleQueryForLong();
		statement.close();
		Util.debug(TAG, "count:" + count);
		
		if (count>0)
			mExists = true;
		
		return mExists;
	}

}
