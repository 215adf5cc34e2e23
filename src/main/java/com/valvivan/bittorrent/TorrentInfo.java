/*
 * Loads one torrent's row from the "torrents" table, keyed by hash_info, into an object, and also
 * loads its "file_list" rows when the metadata flag is set. getTorrentInfo stores the Context, and
 * the setters reuse it to write columns back to the row with the same hash. The file priority and
 * type setters also update the in-memory copy; setMetadata writes only to the database. File
 * priorities are kept as a string with one character per file, so file index i maps to character
 * i.
 */
package com.valvivan.bittorrent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class TorrentInfo {
  public static final int STATE_ACTIVE = 0;
  public static final int STATE_STOPPED = 1;
  public static final int STATE_PAUSED = 2;
  public static final int STATE_CHANGED_ACTIVE = 97;
  public static final int STATE_CHANGED_ALL_STOPPED = 98;
  public static final int STATE_CHANGED_ALL_ACTIVE = 99;

  public static final int TYPE_TORRENT = 0;
  public static final int TYPE_MAGNET = 1;

  /**
   * Stored as ints in the has_metadata and force_recheck columns. hasMetadata and forceRecheck
   * compare against the TRUE value, so any other number reads as false.
   */
  public static final int METADATA_FALSE = 0;
  public static final int METADATA_TRUE = 1;

  public static final int FORCE_RECHECK_FALSE = 0;
  public static final int FORCE_RECHECK_TRUE = 1;

  private static final String TAG = "TorrentInfo";
  private String mHash;
  private String mSavePath;
  private String mTorrentName;
  private int mState;
  private float mProgress;
  private long mDownloadedSize;
  private int mTID;
  private int mStatus;
  private String mFilePriorities;
  /**
   * Filled only when hasMetadata was true at load time; otherwise it stays null.
   */
  private ArrayList<FileListItem> mFileList;
  private int mType;
  private String mUri;
  private int mHasMetadata;
  private int mForceRecheck;
  private String mComment;
  private String mCreator;
  private int mNumFiles;
  private int mNumPieces;
  private long mTotalSize;
  private int mPieceSize;
  /**
   * Set by getTorrentInfo and used by every setter to reach the database helper.
   */
  private Context mContext;

  public String getHash() {
    return mHash;
  }

  public String getSavePath() { return mSavePath; }

  public String getName() {
    return mTorrentName;
  }

  public int getState() { return mState; }

  public int getStatus() { return mStatus; }

  public float getProgress() { return mProgress; }

  public long getDownloadedSize() { return mDownloadedSize; }

  public int getTID() { return mTID; }

  public int getType() { return mType; }

  public String getUri() { return mUri; }

  public String getComment() { return mComment; }

  public String getCreator() { return mCreator; }

  public int getNumFiles() { return mNumFiles; }

  public int getNumPieces() { return mNumPieces; }

  public long getTotalSize() { return mTotalSize; }

  public int getPieceSize() { return mPieceSize; }

  public boolean hasMetadata() { return mHasMetadata == METADATA_TRUE; }

  public boolean forceRecheck() { return mForceRecheck == FORCE_RECHECK_TRUE; }

  public ArrayList<FileListItem> getFileList() {
    // Gated by the metadata flag, so this is null for a torrent loaded without metadata.
    return hasMetadata() ? mFileList : null;
  }

  /**
   * Counts the '1' characters in the priority string: "1011" gives 3. Null or empty priorities
   * give null, not 0.
   */
  public Integer getNumFilesSelected() {
    Integer result = null;
    if (mFilePriorities != null && mFilePriorities.length() > 0) {
      result = 0;
      for(int i = 0; i < mFilePriorities.length(); i++) {
        if (Character.toString(mFilePriorities.charAt(i)).equals("1")) {
          result++;
        }
      }
    }
    return result;
  }

  public String getFilePriorityString() { return mFilePriorities; }

  public byte[] getFilePriorityArray() {
    return TorrentSQLHelper.priorityStringToArray(getFilePriorityString());
  }

  /**
   * Index must be below the string's length, or setCharAt throws. Only the first character of the
   * decimal byte is stored: 1 gives '1', 12 gives '1', -1 gives '-'. The database and the
   * in-memory string are both updated.
   */
  public void setFilePriority(int index, byte priority) {
    String priorities = getFilePriorityString();
    StringBuilder newPriorities = new StringBuilder(priorities);
    char priorityChar = Byte.toString(priority).charAt(0);
    newPriorities.setCharAt(index,priorityChar);
    priorities = newPriorities.toString();

    TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(mContext);
    SQLiteDatabase db = torrentsDB.getWritableDatabase();

    ContentValues values = new ContentValues();

    values.put("file_priorities", priorities);

    // Writes the whole string back to the row matching this object's hash; the field is updated
    // only after the write.
    db.update("torrents", values,
        "hash_info = ?", new String[] {String.valueOf(mHash)});

    mFilePriorities = priorities;
  }

  /**
   * Same path as the byte overload, but stores '1' for true and '0' for false. The index must lie
   * inside the current string, or setCharAt throws.
   */
  public void setFilePriority(int index, boolean priority) {
    Util.debug(TAG, "setFilePriority at" + index);
    String priorities = getFilePriorityString();
    StringBuilder newPriorities = new StringBuilder(priorities);
    char priorityChar = priority ? '1' : '0';
    Util.debug(TAG, "setFilePriority:" + priorityChar + " at" + index);
    newPriorities.setCharAt(index, priorityChar);
    priorities = newPriorities.toString();
    Util.debug(TAG, "setFilePriority:" + priorityChar + " at" + index + "|" + priorities);

    TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(mContext);
    SQLiteDatabase db = torrentsDB.getWritableDatabase();

    ContentValues values = new ContentValues();

    values.put("file_priorities", priorities);

    db.update("torrents", values,
        "hash_info = ?", new String[] {String.valueOf(mHash)});

    mFilePriorities = priorities;
  }

  public void setAllFilePriorities(boolean priority) {
    String priorities = getFilePriorityString();
    String prior = priority ? "1" : "0";
    // The regex "." matches each character, so for true "0100" becomes "1111" and the length is
    // kept. A null priority string makes replaceAll throw.
    priorities = priorities.replaceAll(".",prior);

    TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(mContext);
    SQLiteDatabase db = torrentsDB.getWritableDatabase();

    ContentValues values = new ContentValues();

    values.put("file_priorities", priorities);

    db.update("torrents", values,
        "hash_info = ?", new String[] {String.valueOf(mHash)});

    mFilePriorities = priorities;
  }

  public static TorrentInfo getTorrentInfo(Context context, String hash) {
    // Builds a new object on each call; nothing is cached, so every call reads the database again.
    TorrentInfo mTorrentInfo = new TorrentInfo();
    String[] mFrom = {"_id", "name",
        "hash_info", "state",
        "save_path", "file_priorities",
        "progress", "down_size",
        "status", "tid",
        "type", "uri",
        "has_metadata", "force_recheck",
        "num_files", "num_pieces",
        "comment", "creator",
        "total_size", "piece_size"};

    mTorrentInfo.mContext = context;

    String mWhere = "hash_info = ?";
    // The hash is passed as a bound argument rather than placed in the SQL text.
    String[] mWhereArgs = {String.valueOf(hash)};

    TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(context);
    SQLiteDatabase db = torrentsDB.getReadableDatabase();

    Cursor mCursor = db.query("torrents", mFrom,
        mWhere, mWhereArgs, null, null, null);

    // Exactly one matching row is required; zero rows and duplicate rows both return null to the
    // caller.
    if(mCursor.getCount() == 1) {
      mCursor.moveToFirst();
      mTorrentInfo.mTorrentName = mCursor.getString(mCursor.getColumnIndex("name"));
      mTorrentInfo.mSavePath = mCursor.getString(mCursor.getColumnIndex("save_path"));
      mTorrentInfo.mHash = mCursor.getString(mCursor.getColumnIndex("hash_info"));
      mTorrentInfo.mState = mCursor.getInt(mCursor.getColumnIndex("state"));
      mTorrentInfo.mFilePriorities = mCursor.getString(mCursor.getColumnIndex("file_priorities"));
      mTorrentInfo.mProgress = mCursor.getFloat(mCursor.getColumnIndex("progress"));
      mTorrentInfo.mDownloadedSize = mCursor.getLong(mCursor.getColumnIndex("down_size"));
      mTorrentInfo.mStatus = mCursor.getInt(mCursor.getColumnIndex("status"));
      mTorrentInfo.mTID = mCursor.getInt(mCursor.getColumnIndex("tid"));
      mTorrentInfo.mType = mCursor.getInt(mCursor.getColumnIndex("type"));
      mTorrentInfo.mUri = mCursor.getString(mCursor.getColumnIndex("uri"));
      mTorrentInfo.mHasMetadata = mCursor.getInt(mCursor.getColumnIndex("has_metadata"));
      mTorrentInfo.mForceRecheck = mCursor.getInt(mCursor.getColumnIndex("force_recheck"));
      mTorrentInfo.mComment = mCursor.getString(mCursor.getColumnIndex("comment"));
      mTorrentInfo.mCreator = mCursor.getString(mCursor.getColumnIndex("creator"));
      mTorrentInfo.mNumFiles = mCursor.getInt(mCursor.getColumnIndex("num_files"));
      mTorrentInfo.mNumPieces = mCursor.getInt(mCursor.getColumnIndex("num_pieces"));
      mTorrentInfo.mTotalSize = mCursor.getLong(mCursor.getColumnIndex("total_size"));
      mTorrentInfo.mPieceSize = mCursor.getInt(mCursor.getColumnIndex("piece_size"));

      // File rows are read with the same hash filter. No ordering is requested, so their order is
      // whatever the query returns.
      if (mTorrentInfo.hasMetadata()) {
        String[] mFromFileList = { "_id",
            "hash_info", "file_name",
            "file_size", "file_index",
            "file_progress"};

        Cursor mFileListCursor = db.query("file_list",
            mFromFileList, mWhere, mWhereArgs, null, null, null);

        mTorrentInfo.mFileList = new ArrayList<>();

        // When moveToFirst fails there are no file rows, and the list stays empty rather than
        // null.
        if (mFileListCursor.moveToFirst()) {
          do {
            mTorrentInfo.mFileList.add(
                new FileListItem(
                    mFileListCursor.getString(mFileListCursor.getColumnIndex(
                        "file_name")),
                    mFileListCursor.getLong(mFileListCursor.getColumnIndex(
                        "file_size")),
                    mFileListCursor.getInt(mFileListCursor.getColumnIndex(
                        "file_index")),
                    mFileListCursor.getLong(mFileListCursor.getColumnIndex(
                        "file_progress"))
                ));
          } while (mFileListCursor.moveToNext());
        }

        mFileListCursor.close();
      }
      mCursor.close();
    } else {
      Util.debug(TAG, hash + " not in db");
      mCursor.close();
      mTorrentInfo = null;
    }

    return mTorrentInfo;
  }

  /**
   * Each fileList entry becomes a file_list row whose file_index is its position, so sizeList must
   * be at least as long as fileList. The torrents row then gets the metadata fields, a priority
   * string built from fileList, and has_metadata set. None of this object's fields change,
   * including mHasMetadata, so a new getTorrentInfo call is needed to see the result.
   */
  public void setMetadata(TorrentFile metadata, String[] fileList, long[] sizeList) {
    if (fileList != null) {
      TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(mContext);
      SQLiteDatabase db = torrentsDB.getWritableDatabase();

      for (int i = 0; i < Array.getLength(fileList); i++) {
        ContentValues values = new ContentValues();

        values.put("hash_info", mHash);
        values.put("file_name", fileList[i]);
        values.put("file_size", sizeList[i]);
        values.put("file_index", i);

        db.insert("file_list", null, values);
      }
    }

    if (metadata != null) {
      TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(mContext);
      SQLiteDatabase db = torrentsDB.getWritableDatabase();

      ContentValues values = new ContentValues();

      values.put("name", metadata.getTorrentName());
      values.put("comment", metadata.getTorrentComment());
      values.put("creator", metadata.getTorrentCreator());
      values.put("num_files", metadata.getNumFiles());
      values.put("num_pieces", metadata.getNumPieces());
      values.put("piece_size", metadata.getPieceLength());
      values.put("total_size", metadata.getTotalSize());
      values.put("file_priorities", TorrentSQLHelper
          .priorityBooleanListToString(null,fileList));
      values.put("has_metadata", METADATA_TRUE);

      db.update("torrents", values,
          "hash_info = ?", new String[] {String.valueOf(mHash)});
    }
  }

  /**
   * Updates the field first, then the type column of this torrent's row.
   */
  public void setType(int type) {
    mType = type;
    TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(mContext);
    SQLiteDatabase db = torrentsDB.getWritableDatabase();

    ContentValues values = new ContentValues();
    values.put("type",type);

    db.update("torrents", values,
        "hash_info = ?", new String[] {String.valueOf(mHash)});
  }

  /**
   * Callback that carries a new state value together with the torrent's hash.
   */
  public interface OnTorrentStateChanged {
    void onStateChanged(int state, String hash);
  }
}
