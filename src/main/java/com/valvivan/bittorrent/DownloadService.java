/*
 * Runs one shared LibTorrent session as a foreground Android service and keeps it in step with the
 * "torrents" and "file_list" SQLite tables. onCreate and onStartCommand apply preference settings
 * and the network policy, reload every torrent row into six index-aligned lists, add the active
 * and paused rows to the session, and start a Handler loop. Every 500 ms the loop reads session
 * and per-torrent status, updates the notification, writes status changes to the database, handles
 * metadata arrival, checks and completion, and posts a StatusEvent on a per-hash EventBus. Bound
 * clients reach the instance through LocalBinder and call the pause, resume, start, stop and
 * remove methods, which change the session and then the database rows. The two static helpers work
 * from any Context through the static mLibTorrent.
 */
package com.valvivan.bittorrent;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.content.LocalBroadcastManager;

import com.valvivan.bittorrent.libtorrent.LibTorrent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    /**
     * Static so that the static helpers removeTorrentFromDB and deleteUnnecessaryFiles can reach
     * the session without a service instance.
     */
    public static final LibTorrent mLibTorrent = new LibTorrent(); // shared
                                                                   // between
                                                                   // all
                                                                   // activities
                                                                   // and
                                                                   // instances
    private Runnable mRefreshStatusesRunnable;
    /**
     * Parallel lists: index i in each of the six lists describes the same database row, in cursor
     * order. addTorrentsToSession rebuilds all six together and removeTorrent removes the same
     * index from each. Their iterators work on a snapshot, so the refresh loop can walk mHashList
     * while a removal happens.
     */
    private CopyOnWriteArrayList<String> mHashList, mSavePathList, mFilePriorityList, mUriList;
    /**
     * Hold the raw "state" and "type" column values, compared against the TorrentInfo constants.
     */
    private CopyOnWriteArrayList<Integer> mStateList, mTypeList;
    TorrentSQLHelper mTorrentsDBhelper;
    SQLiteDatabase mDb;
    /**
     * mHandler is created in setStatusRefreshHandler and is bound to the looper of the thread that
     * calls it; the refresh runnable is posted to it.
     */
    private Handler mHandler, mHandler2;
    /**
     * When true, the refresh runnable does nothing and does not post itself again, which ends the
     * loop.
     */
    private boolean mRefreshPaused;
    /**
     * Created by showNotification and then rewritten in place by each refresh tick before it is
     * re-posted under NOTIFICATION_ID.
     */
    Notification notification;
    private final IBinder mBinder = new LocalBinder();
    private NotificationManager mNotificationManager;
    /**
     * Registered for connectivity changes in onCreate and onStartCommand and unregistered in
     * onDestroy.
     */
    NetworkReceiver networkReceiver = new NetworkReceiver();
    /**
     * One EventBus per torrent hash, created on first use by getEventBus or by the refresh loop;
     * the loop posts StatusEvent objects on it.
     */
    private final HashMap<String, EventBus> mEventBusMap = new HashMap<String, EventBus>();
    /**
     * Both limits are passed to SetSession together with the port and speed limits read from
     * preferences.
     */
    public static final int SESSION_MAX_CONNECTIONS = 160;
    public static final int SESSION_MAX_UPLOADS = 2;
    /**
     * Delay in milliseconds between refresh ticks.
     */
    private static final int REFRESH_TIME = 500;
    /**
     * Used for the foreground notification; finished-torrent notifications use the torrent's TID
     * instead, so the two never replace each other.
     */
    public static final int NOTIFICATION_ID = 7777771;
    PendingIntent contentIntent;
    public static final String HASH_KEY = "hash";
    public static final String STATUS_KEY = "status";
    public static final String ETA_KEY = "eta";
    public static final String NEW_STATE_KEY = "new_state";
    public static final String SESSION_PAUSED_KEY = "session_paused";
    /**
     * Broadcast locally with HASH_KEY by stopTorrent and by the refresh loop after checks and
     * completions, so listeners can reload that torrent.
     */
    public static final String TORRENT_COMPLETE_INTENT_ACTION = "com.valvivan.bittorrent.complete.";
    /**
     * Carries SESSION_PAUSED_KEY; sent on every refresh tick and once from onDestroy.
     */
    public static final String SESSION_STATUS_INTENT_ACTION = "com.valvivan.bittorrent.session_status";
    /**
     * Values accepted as removemode by removeTorrent and removeTorrentFromDB; any other value
     * removes nothing from disk.
     */
    public static final int DELETE_TORRENT_ONLY = 0;
    public static final int DELETE_WITH_FILES = 1;
    /**
     * Every add call shown here passes STORAGE_SPARSE.
     */
    public static final int STORAGE_ALLOCATE = 0;
    public static final int STORAGE_SPARSE = 1;

    @Override
    public IBinder onBind(Intent intent) {
        Util.debug(TAG, "onBind");
        return mBinder;
    }

    @Override
    public void onCreate() {
        Util.debug(TAG, "_service.onCreate +" + this);
        mHashList = new CopyOnWriteArrayList<String>();
        mStateList = new CopyOnWriteArrayList<Integer>();
        mSavePathList = new CopyOnWriteArrayList<String>();
        mFilePriorityList = new CopyOnWriteArrayList<String>();
        mTypeList = new CopyOnWriteArrayList<Integer>();
        mUriList = new CopyOnWriteArrayList<String>();
        setSession();
        // CONNECTIVITY_ACTION broadcasts drive NetworkReceiver, which pauses or resumes the
        // session as the network changes.
        this.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        setMobileOrWifiPlusMobile();
        addTorrentsToSession();
        mRefreshPaused = false;
        setStatusRefreshHandler();
        // Removing any pending tick before posting keeps a single loop alive.
        mHandler.removeCallbacks(mRefreshStatusesRunnable);
        mHandler.postDelayed(mRefreshStatusesRunnable, 0);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Util.debug(TAG, "onStartCommand" + startId);
        Util.debug(TAG, "_service.onStartCommand +" + this);
        setSession();
        setMobileOrWifiPlusMobile();
        this.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        addTorrentsToSession();
        if (mHandler == null) {
            setStatusRefreshHandler();
        }
        mRefreshPaused = false;
        // Cancelling first prevents a second parallel refresh loop when the service is started
        // again.
        mHandler.removeCallbacks(mRefreshStatusesRunnable);
        mHandler.postDelayed(mRefreshStatusesRunnable, 0);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        showNotification();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Util.debug(TAG, "onDestroy");
        mRefreshPaused = true;
        stopSession();
        unregisterReceiver(networkReceiver);
        mHandler.removeCallbacks(mRefreshStatusesRunnable);
        Intent sessionStatusIntent = new Intent(SESSION_STATUS_INTENT_ACTION);
        sessionStatusIntent.putExtra(SESSION_PAUSED_KEY, false);
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(sessionStatusIntent);
        mNotificationManager.cancelAll();
    }

    /* apply port and speed limits from preferences to the session */
    public void setSession() {
        // Reads the port from the string preference "net_port"; an empty value falls back to
        // "6890". A non-numeric value makes Integer.valueOf throw NumberFormatException. The speed
        // limits are int preferences that default to 0.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String mNetPortString = prefs.getString("net_port", "6890");
        if (mNetPortString.isEmpty()) mNetPortString = "6890";
        int mNetPort = Integer.valueOf(mNetPortString);
        Util.debug(TAG, "set port:" + mNetPort);
        int mDownLimit = prefs.getInt("net_download_speed", 0);
        int mUpLimit = prefs.getInt("net_upload_speed", 0);
        // Argument order is port, upload limit, download limit, connection limit, upload-slot
        // limit.
        mLibTorrent.SetSession(mNetPort, mUpLimit, mDownLimit, SESSION_MAX_CONNECTIONS, SESSION_MAX_UPLOADS);
        mLibTorrent.SetSessionOptions(true, true, true);
    }

    public void addTorrentsToSession() {
        // Reuses mDb and reopens it only when it is null or has been closed.
        mTorrentsDBhelper = TorrentSQLHelper.getInstance(this);
        Util.debug(TAG, "mdb" + mDb);
        if (mDb == null) {
            mDb = mTorrentsDBhelper.getReadableDatabase();
        } else if (!mDb.isOpen()) {
            mDb = mTorrentsDBhelper.getReadableDatabase();
        }
        final String[] FROM = {BaseColumns._ID, "name", "hash_info", "state", "save_path", "file_priorities", "type", "uri" };
        final Cursor mCursor = mDb.query("torrents", FROM, null, null, null, null, null);
        // The lists are cleared and refilled so that their indexes match the rows returned by this
        // query.
        mHashList.clear();
        mStateList.clear();
        mSavePathList.clear();
        mFilePriorityList.clear();
        mTypeList.clear();
        mUriList.clear();
        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs.
        mCursor.moveToFirst();
        while (!mCursor.isAfterLast()) {
            Util.debug(TAG, "in list:" + mCursor.getString(mCursor.getColumnIndex("hash_info")) + "state=" + mCursor.getInt(mCursor.getColumnIndex("state")));
            mHashList.add(mCursor.getString(mCursor.getColumnIndex("hash_info")));
            Util.debug(TAG, "in hash:");
            mStateList.add(mCursor.getInt(mCursor.getColumnIndex("state")));
            Util.debug(TAG, "in state:");
            mSavePathList.add(mCursor.getString(mCursor.getColumnIndex("save_path")));
            Util.debug(TAG, "in save");
            mFilePriorityList.add(mCursor.getString(mCursor.getColumnIndex("file_priorities")));
            Util.debug(TAG, "mFilePriorityList:" + mCursor.getString(mCursor.getColumnIndex("file_priorities")));
            mTypeList.add(mCursor.getInt(mCursor.getColumnIndex("type")));
            mUriList.add(mCursor.getString(mCursor.getColumnIndex("uri")));
            mCursor.moveToNext();
        }
        mCursor.close();
        Util.debug(TAG, "/* add torrents */");
        // Every row stays in the lists, but only rows in the active or paused state are added to
        // the session; stopped rows are not. TYPE_TORRENT rows load the .torrent file kept in
        // internal storage, and TYPE_MAGNET rows use the stored uri and hash. The fourth add
        // argument is true for paused rows.
        for (int i = 0; i < mHashList.size(); i++) {
            Util.debug(TAG, "mHashList.size()" + mHashList.size() + "  index: " + i);
            if (mStateList.get(i) == TorrentInfo.STATE_ACTIVE && mTypeList.get(i) == TorrentInfo.TYPE_TORRENT) {
                boolean added = mLibTorrent.AddTorrentO(mSavePathList.get(i), Util.getTorrentFileInternalPath(mHashList.get(i),this), STORAGE_SPARSE, false, Util.getResumeDirInternalPath(this));
                Util.debug(TAG, "add active:  ..>> " + added);
                // File priorities are applied after the add and only when the stored string is
                // non-empty; magnet rows get no priorities here.
                if (mFilePriorityList.get(i).length() > 0) {
                    byte[] priorities = TorrentSQLHelper.priorityStringToArray(mFilePriorityList.get(i));
                    mLibTorrent.SetTorrentFilesPriorityByHash(priorities, mHashList.get(i));
                }
            }
            if (mStateList.get(i) == TorrentInfo.STATE_ACTIVE && mTypeList.get(i) == TorrentInfo.TYPE_MAGNET) {
                boolean added = mLibTorrent.AddMagnetO(mSavePathList.get(i), mUriList.get(i), STORAGE_SPARSE, false, mHashList.get(i), Util.getResumeDirInternalPath(this));
                Util.debug(TAG, "add active MAGNET:  ..>> " + added);
            }
            if (mStateList.get(i) == TorrentInfo.STATE_PAUSED && mTypeList.get(i) == TorrentInfo.TYPE_TORRENT) {
                boolean added = mLibTorrent.AddTorrentO(mSavePathList.get(i), Util.getTorrentFileInternalPath(mHashList.get(i), this), STORAGE_SPARSE, true, Util.getResumeDirInternalPath(this));
                Util.debug(TAG, "add paused b:  ..>> " + added);
                if (mFilePriorityList.get(i).length() > 0) {
                    byte[] priorities = TorrentSQLHelper.priorityStringToArray(mFilePriorityList.get(i));
                    mLibTorrent.SetTorrentFilesPriorityByHash(priorities, mHashList.get(i));
                }
            }
            if (mStateList.get(i) == TorrentInfo.STATE_PAUSED && mTypeList.get(i) == TorrentInfo.TYPE_MAGNET) {
                boolean added = mLibTorrent.AddMagnetO(mSavePathList.get(i), mUriList.get(i), STORAGE_SPARSE, true, mHashList.get(i), Util.getResumeDirInternalPath(this));
                Util.debug(TAG, "add paused MAGNET:  ..>> " + added);
            }
        }
    }

    /* get torrent status info from session and return */
    public TorrentStatus getTorrentStatus(String hash) {
        // May return null; the refresh loop and stopTorrent check for that.
        return mLibTorrent.GetTorrentStatusInfo(hash);
    }

    /* remove torrent in session, remove from active list and database */
    public void removeTorrent(final String hash, int removemode) {
        /* in session */
        if (TorrentInfo.getTorrentInfo(this,hash).getState() != TorrentInfo.STATE_STOPPED) {
            // A torrent whose database state is not stopped is in the session and is removed
            // there. Both modes pass the resume directory; DELETE_WITH_FILES sets the third flag
            // so data files are deleted with it. Any other mode value removes nothing from the
            // session but still clears the lists and the database.
            switch (removemode) {
            case DELETE_TORRENT_ONLY:
                boolean removed = mLibTorrent.RemoveTorrentO(hash, false, false, Util.getResumeDirInternalPath(this));
                Util.debug(TAG, "remove: " + removed);
                break;
            case DELETE_WITH_FILES:
                boolean removedWithFiles = mLibTorrent.RemoveTorrentO(hash, false, true, Util.getResumeDirInternalPath(this));
                Util.debug(TAG, "remove wf: " + removedWithFiles);
                break;
            }
            /* remove from lists */
            int i = mHashList.indexOf(hash);
            // The hash must be in mHashList; otherwise indexOf returns -1 and remove(-1) throws
            // IndexOutOfBoundsException.
            mHashList.remove(i);
            mStateList.remove(i);
            mFilePriorityList.remove(i);
            mSavePathList.remove(i);
            mTypeList.remove(i);
            mUriList.remove(i);
            /* remove from database */
            TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(getApplicationContext());
            // Both the torrent row and its per-file rows are deleted, then the stored .torrent
            // file.
            SQLiteDatabase db = torrentsDB.getWritableDatabase();
            db.delete("torrents", "hash_info = ?", new String[] { hash });
            db.delete("file_list", "hash_info = ?", new String[] { hash });
            /* remove file */
            deleteTorrentFile(hash,this);
        } else {

            // A stopped torrent is not in the session, so only the lists are trimmed and
            // removeTorrentFromDB does the database and disk work.
            int i = mHashList.indexOf(hash);
            mHashList.remove(i);
            mStateList.remove(i);
            mFilePriorityList.remove(i);
            mSavePathList.remove(i);
            mTypeList.remove(i);
            mUriList.remove(i);
            removeTorrentFromDB(hash, removemode, this);
            // not in session, remove from db only
        }
    }

    /**
     * Save path and name are read before the rows are deleted. DELETE_TORRENT_ONLY deletes only
     * the database rows. DELETE_WITH_FILES also deletes the data files, empty subfolders, the
     * save-path entry named after the torrent, the .fastresume file and the .torrent file.
     */
    public static void removeTorrentFromDB(String hash, int removemode, Context context) {
        String mSaveToPath = TorrentInfo.getTorrentInfo(context, hash).getSavePath();
        String mName = TorrentInfo.getTorrentInfo(context, hash).getName();
        TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(context);
        SQLiteDatabase db = torrentsDB.getWritableDatabase();
        db.delete("torrents", "hash_info = ?", new String[] { hash });
        db.delete("file_list", "hash_info = ?", new String[] { hash });
        switch (removemode) {
        case DELETE_TORRENT_ONLY:
            break;
        case DELETE_WITH_FILES:
            /* get file list, delete all files and dirs */
            String[] mFileList = mLibTorrent.GetTorrentFileList(Util.getTorrentFileInternalPath(hash,context));
            TreeSet<String> subfolders = new TreeSet<String>();
            for (int i = 0; i < Array.getLength(mFileList); i++) {
                Util.debug("TAG", mSaveToPath + "/" + mFileList[i]);
                File file = new File(mSaveToPath + "/" + mFileList[i]);
                // Paths that resolve outside the save directory are skipped.
                if (isInsideDir(mSaveToPath, file)) file.delete();
                String path = mFileList[i];
                // Collects every ancestor folder of the file: "a/b/c.mkv" adds "a/b", then "a".
                // The loop stops once no slash is left, or when the only slash is at index 0.
                while (path.indexOf("/") > 0) {
                    path = getDirFromPath(path);
                    subfolders.add(path);
                }
            }
            // A parent path is a prefix of its children, so it sorts before them; iterating in
            // descending order visits "a/b" before "a", letting inner folders go first so outer
            // ones can become empty. A folder that still holds files is not deleted and delete
            // returns false.
            Iterator<String> folderIterator = subfolders.descendingIterator();
            while (folderIterator.hasNext()) {
                String folder = folderIterator.next();
                File file = new File(mSaveToPath + "/" + folder);
                boolean r = isInsideDir(mSaveToPath, file) && file.delete();
                Util.debug(TAG, "del:" + mSaveToPath + "/" + folder + ":" + r);
            }
            // Removes the save-path entry named after the torrent.
            File file = new File(mSaveToPath + "/" + mName);
            if (isInsideDir(mSaveToPath, file)) file.delete();
            File resumeFile = new File(Util.getResumeDirInternalPath(context)+"/"+hash+".fastresume");
            Util.debug(TAG,"resume file"+resumeFile.getAbsolutePath());
            boolean resumeDeleted = resumeFile.delete();
            Util.debug(TAG, "resume file delete:"+resumeDeleted);
            deleteTorrentFile(hash,context);
            break;
        }

    }
    /**
     * Returns the result of File.delete; every caller shown ignores it.
     */
    private static boolean deleteTorrentFile(String hash, Context context) {
        File torrentFile = new File(Util.getTorrentFileInternalPath(hash, context));
        return torrentFile.delete();
    }

    /**
     * Drops the last path segment: "a/b/c.mkv" gives "a/b". A path with no slash, or whose only
     * slash is at index 0, is returned unchanged.
     */
    private static String getDirFromPath(String path) {
        String result = path;
        if (path.lastIndexOf("/") > 0) {
            result = path.substring(0, path.lastIndexOf("/"));
        }
        return result;
    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links. The base gets a
     * trailing separator so that "/sd/foo" does not accept "/sd/foobar/x", and the save directory
     * itself never counts as inside. If either path cannot be resolved the result is false, so
     * nothing is deleted.
     */
    private static boolean isInsideDir(String dir, File file) {
        try {
            String base = new File(dir + "/").getCanonicalPath();
            if (!base.endsWith(File.separator)) base = base + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Pauses in the session, then writes the paused state to the row; the in-memory mStateList
     * keeps its old value until the lists are rebuilt.
     */
    public void pauseTorrent(String hash) {
        boolean r = mLibTorrent.PauseTorrentO(hash);
        Util.debug(TAG, "pause: " + r);
        TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = torrentsDB.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("state", TorrentInfo.STATE_PAUSED);
        db.update("torrents", values, "hash_info = ?", new String[] { hash });
    }

    /**
     * Mirror of pauseTorrent: resumes in the session and writes the active state to the row.
     */
    public void resumeTorrent(String hash) {
        boolean r = mLibTorrent.ResumeTorrentO(hash);
        Util.debug(TAG, "resume: " + r);
        TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = torrentsDB.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("state", TorrentInfo.STATE_ACTIVE);
        db.update("torrents", values, "hash_info = ?", new String[] { hash });
    }

    public void stopTorrent(final String hash) {
        /*Save last progress and downloadsize to database*/
        TorrentStatus torrentStatus = mLibTorrent.GetTorrentStatusInfo(hash);
        if (torrentStatus != null) {
            if (torrentStatus.getStatus() == TorrentStatus.STATUS_DOWNLOADING || torrentStatus.getStatus() == TorrentStatus.STATUS_SEEDING
                    || torrentStatus.getStatus() == TorrentStatus.STATUS_FINISHED) {
                TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(getApplicationContext());
                SQLiteDatabase db = torrentsDB.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("progress", torrentStatus.progress);
                values.put("down_size", torrentStatus.totalWantedDone);
                values.put("status", TorrentStatus.STATUS_STOPPED_INTERNAL);

                db.update("torrents", values, "hash_info = ?", new String[] { hash });
            }
            long[] fileProgress = mLibTorrent.GetFilesProgress(hash);
            updateFileProgress(hash, fileProgress);
            Intent torrentCompleteIntent = new Intent(TORRENT_COMPLETE_INTENT_ACTION);
            torrentCompleteIntent.putExtra(HASH_KEY, hash);
            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(torrentCompleteIntent);
        }
        mLibTorrent.PauseTorrentO(hash);
        mLibTorrent.RemoveTorrentO(hash, true, false, Util.getResumeDirInternalPath(this));
        /* update database state to stopped */
        TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = torrentsDB.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("state", TorrentInfo.STATE_STOPPED);
        db.update("torrents", values, "hash_info = ?", new String[] { hash });
    }

    /* stop all torrent and stop Session */
    public void stopAllTorrents() {
        // Selects rows whose state column is 0 and stops each one. stopSelf then asks Android to
        // stop the service; its onDestroy aborts the session.
        TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = torrentsDB.getReadableDatabase();
        final String[] FROM = {BaseColumns._ID, "hash_info", "state" };
        String where = "state = 0";
        final Cursor mCursor = db.query("torrents", FROM, where, null, null, null, null);
        mCursor.moveToFirst();
        while (!mCursor.isAfterLast()) {
            String mHash = mCursor.getString(mCursor.getColumnIndex("hash_info"));
            stopTorrent(mHash);
            mCursor.moveToNext();
        }
        mCursor.close();
        stopSelf();
    }

    /* start one stopped torrent from database */
    /*
     * get torrent info by hash, add it to the session, update db state to
     * active
     */
    public void startTorrent(String hash) {
        // Adds the torrent unpaused by its stored type and applies any non-empty priority string,
        // for magnets too. The row is set to active even when no TorrentInfo was found. The lists
        // are not changed here, but addTorrentsToSession keeps stopped rows in them, so the
        // refresh loop already walks this hash.
        TorrentInfo mTorrentInfo = TorrentInfo.getTorrentInfo(getApplicationContext(), hash);
        if (mTorrentInfo != null) {
            if (mTorrentInfo.getType() == TorrentInfo.TYPE_TORRENT) {
                boolean added = mLibTorrent.AddTorrentO(mTorrentInfo.getSavePath(), Util.getTorrentFileInternalPath(mTorrentInfo.getHash(), this), STORAGE_SPARSE, false, Util.getResumeDirInternalPath(this));
                Util.debug(TAG, "add active:  ..>> " + added);
            }
            if (mTorrentInfo.getType() == TorrentInfo.TYPE_MAGNET) {
                boolean added = mLibTorrent.AddMagnetO(mTorrentInfo.getSavePath(), mTorrentInfo.getUri(), STORAGE_SPARSE, false, mTorrentInfo.getHash(), Util.getResumeDirInternalPath(this));
                Util.debug(TAG, "add active MAGNET:..>> " + added);
            }
            if (mTorrentInfo.getFilePriorityString() != null && mTorrentInfo.getFilePriorityString().length() > 0) {
                byte[] priorityArray = TorrentSQLHelper.priorityStringToArray(mTorrentInfo.getFilePriorityString());
                boolean prioritiesSet = mLibTorrent.SetTorrentFilesPriorityByHash(priorityArray, hash);
                Util.debug(TAG, "set priorities:  ..>> " + mTorrentInfo.getFilePriorityString() + " >>" + prioritiesSet);
            }
        }
        TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = torrentsDB.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("state", TorrentInfo.STATE_ACTIVE);
        db.update("torrents", values, "hash_info = ?", new String[] { hash });
    }

    /* resume paused and start stopped torrents from database */
    public void startAllTorrents() {
        // Paused rows are resumed and stopped rows started; rows already active are left alone.
        TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = torrentsDB.getWritableDatabase();
        final String[] FROM = {BaseColumns._ID, "hash_info", "state" };
        final Cursor mCursor = db.query("torrents", FROM, null, null, null, null, null);
        mCursor.moveToFirst();
        while (!mCursor.isAfterLast()) {
            int mState = mCursor.getInt(mCursor.getColumnIndex("state"));
            String mHash = mCursor.getString(mCursor.getColumnIndex("hash_info"));
            if (mState == TorrentInfo.STATE_PAUSED) {
                resumeTorrent(mHash);
            }
            if (mState == TorrentInfo.STATE_STOPPED) {
                startTorrent(mHash);
            }
            mCursor.moveToNext();
        }
        mCursor.close();
    }

    public void forceRecheck(String hash) {
        boolean r = mLibTorrent.ForceRecheck(hash);
        Util.debug(TAG, "force recheck: " + r);
    }

    /**
     * Runs only when fewer files are selected than the torrent holds. Files whose stored priority
     * is 0 are deleted inside the save path, and their folders are collected. Empty folders are
     * then removed, deepest first. If anything was deleted, the row is marked with
     * FORCE_RECHECK_TRUE.
     */
    public static void deleteUnnecessaryFiles(String hash, Context context) {
        Util.debug(TAG, "deleteUnnecessaryFiles start");
        boolean mAnyDeleted = false;
        TorrentInfo mTorrentInfo = TorrentInfo.getTorrentInfo(context, hash);
        Util.debug(TAG, "deleteUnnecessaryFiles num:" + mTorrentInfo.getNumFiles() + "   sel:" + mTorrentInfo.getNumFilesSelected());
        if (mTorrentInfo.getNumFilesSelected() != mTorrentInfo.getNumFiles()) {
            Util.debug(TAG, "deleteUnnecessaryFiles checking:");
            /* delete files that are not selected for download */
            String[] mFileList = mLibTorrent.GetTorrentFileList(Util.getTorrentFileInternalPath(hash, context));
            // Indexed by the same position as the library file list, so the stored priority array
            // must be at least as long as that list.
            byte[] mDbPriorities = mTorrentInfo.getFilePriorityArray();
            TreeSet<String> subfolders = new TreeSet<String>();
            for (int i = 0; i < Array.getLength(mFileList); i++) {
                if (mDbPriorities[i] == 0) {
                    Util.debug(TAG, "File to delete: " + mTorrentInfo.getSavePath() + "/" + mFileList[i]);
                    File file = new File(mTorrentInfo.getSavePath() + "/" + mFileList[i]);
                    boolean r = isInsideDir(mTorrentInfo.getSavePath(), file) && file.delete();
                    Util.debug(TAG, "File to delete: " + mTorrentInfo.getSavePath() + "/" + mFileList[i] + "====" + r);

                    if (r)
                        mAnyDeleted = true;

                    /*Create set of subfolders, insert sorted, remove dupes. */
                    String path = mFileList[i];
                    // Same ancestor collection as in removeTorrentFromDB: "a/b/c.mkv" adds "a/b"
                    // and "a" to the set, which keeps them unique and sorted.
                    while (path.indexOf("/") > 0) {
                        path = getDirFromPath(path);
                        subfolders.add(path);
                    }
                }
            }
            Iterator<String> folderIterator = subfolders.descendingIterator();
            while (folderIterator.hasNext()) {
                String folder = folderIterator.next();
                File file = new File(mTorrentInfo.getSavePath() + "/" + folder);
                // Only directories inside the save path are considered; a null listing and an
                // empty listing both lead to deletion, while a folder that still holds files is
                // kept.
                if (file.isDirectory() && isInsideDir(mTorrentInfo.getSavePath(), file)) {
                    String[] files = file.list();
                    Util.debug(TAG, "files delete array for:" + file + "___" + files);

                    if (files == null) {
                        Util.debug(TAG, "delete:" + mTorrentInfo.getSavePath() + "/" + folder + "  is empty. will delete it");
                        boolean r = file.delete();
                        if (r)
                            mAnyDeleted = true;
                        Util.debug(TAG, "delete:" + mTorrentInfo.getSavePath() + "/" + folder + ":" + r);
                    } else if (files.length == 0) {
                        Util.debug(TAG, "delete:" + mTorrentInfo.getSavePath() + "/" + folder + "  is  empty. will delete it (0)");
                        boolean r = file.delete();
                        if (r)
                            mAnyDeleted = true;
                        Util.debug(TAG, "delete:" + mTorrentInfo.getSavePath() + "/" + folder + ":" + r);
                    } else {
                        Util.debug(TAG, "delete:" + mTorrentInfo.getSavePath() + "/" + folder + "  is not empty. will not delete it");
                    }
                }
            }
            if (mAnyDeleted) {
                // Records that files were removed so that a recheck is requested for this torrent
                // later.
                TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(context);
                SQLiteDatabase db = torrentsDB.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("force_recheck", TorrentInfo.FORCE_RECHECK_TRUE);
                db.update("torrents", values, "hash_info = ?", new String[] { hash });
            }
        }
    }

    /**
     * SaveResumeData runs on a new thread instead of the caller's; when called from the refresh
     * loop, that keeps it off the handler's thread.
     */
    public void saveResume(String hash) {
        ResumeThread mThread = new ResumeThread(hash);
        mThread.start();
    }

    /**
     * Holds the hash for its run; the resume directory is resolved against the service context.
     */
    private class ResumeThread extends Thread {
        String threadHash;

        ResumeThread(String hash) {
            threadHash = hash;
        }

        @Override
        public void run() {
            boolean r = mLibTorrent.SaveResumeData(threadHash,Util.getResumeDirInternalPath(DownloadService.this));
            Util.debug(TAG, "saveResume : " + r);
        }
    }

    /* to be called when torrent completed to set all files in db 100 % ! */
    public void setFilesCompleted(String hash) {
        // Each character of the priority string stands for the file at that index; for "101" only
        // file_list rows 0 and 2 get file_progress set to file_size. Characters other than '1' are
        // skipped.
        String mFilePriorities = TorrentInfo.getTorrentInfo(this, hash).getFilePriorityString();
        Util.debug(TAG, "p:" + mFilePriorities);
        TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = torrentsDB.getWritableDatabase();
        for (int i = 0; i < mFilePriorities.length(); i++) {
            if (mFilePriorities.charAt(i) == '1') {
                String sql = "update file_list set file_progress = file_size where file_index = " + i + " and hash_info = ?";
                db.execSQL(sql, new Object[] { hash });
            }
        }
    }

    public boolean setTorrentPriorities(String hash, String priorities) {
        // Only changes the session; no database column is written here.
        boolean r = mLibTorrent.SetTorrentFilesPriorityByHash(TorrentSQLHelper.priorityStringToArray(priorities), hash);
        Util.debug(TAG, "setTorrentPriorities : " + r);
        return r;
    }

    public void logAlerts() {
        mLibTorrent.AlertMonitor();
    }

    public void stopSession() {
        // Called from onDestroy; the result is only logged.
        boolean r = mLibTorrent.AbortSession();
        Util.debug(TAG, "AbortSession: "+r);
    }

    public long[] getFilesProgress(String hash) {
        return mLibTorrent.GetFilesProgress(hash);
    }

    private void showNotification() {
        // The same Notification object is kept in the field and updated by each refresh tick.
        // Tapping it opens TorrentListFragmentActivity, and startForeground ties it to the service
        // as its foreground notification.
        this.notification = new Notification(R.drawable.ic_stat_service, getString(R.string.app_name), 0);
        this.contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, TorrentListFragmentActivity.class), 0);
        this.notification.setLatestEventInfo(this, getString(R.string.app_name), getString(R.string.notif_active_torrents) + TorrentSQLHelper.getActiveTorrentCount(getApplicationContext()), this.contentIntent);
        startForeground(NOTIFICATION_ID, this.notification);
        Util.debug(TAG, "showNotification-3");
    }

    private boolean isMobileNetworkConnected() {
        boolean result = false;
        // Only the mobile network is examined; a null NetworkInfo, as on devices without mobile
        // data, gives false.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null) {
            result = networkInfo.isConnected();
        }
        Util.debug(TAG, "isMobileNetworkConnected: " + result);
        return result;
    }

    public void setMobileOrWifiPlusMobile() {
        // The policy preference defaults to the value at NETWORK_POLICY_DEFAULT_INDEX and counts
        // as Wi-Fi-only when it equals the value at NETWORK_POLICY_WIFI_ONLY_INDEX. The session is
        // paused whenever mobile reports connected under that policy, whatever other networks are
        // up; in every other case it is resumed.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String netPolicy = prefs.getString("net_policy", getResources().getStringArray(R.array.pref_network_policy_item_values)[TorrentPreferenceActivity.NETWORK_POLICY_DEFAULT_INDEX]);
        boolean isNetPolicyWifiOnly = netPolicy.equals(getResources().getStringArray(R.array.pref_network_policy_item_values)[TorrentPreferenceActivity.NETWORK_POLICY_WIFI_ONLY_INDEX]);
        Util.debug(TAG, "netPolicy:" + netPolicy);
        Util.debug(TAG, "isNetPolicyWifiOnly:" + isNetPolicyWifiOnly);
        if (isMobileNetworkConnected() && isNetPolicyWifiOnly) {
            boolean p = mLibTorrent.PauseSession();
            Util.debug(TAG, "setMobileOrWifiPlusMobile _session paused: " + p);
        } else {
            boolean p = mLibTorrent.ResumeSession();
            Util.debug(TAG, "setMobileOrWifiPlusMobile _session resume: " + p);
        }
    }

    /**
     * Decides from the active network: with none, or with a non-mobile one, and with mobile under
     * a policy other than Wi-Fi-only, the session is reconfigured, the lists and session are
     * reloaded from the database, and the session resumed. Mobile under Wi-Fi-only only pauses the
     * session.
     */
    private class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DownloadService.this);
            String netPolicy = prefs.getString("net_policy", getResources().getStringArray(R.array.pref_network_policy_item_values)[TorrentPreferenceActivity.NETWORK_POLICY_DEFAULT_INDEX]);
            boolean isNetPolicyWifiOnly = netPolicy.equals(getResources().getStringArray(R.array.pref_network_policy_item_values)[TorrentPreferenceActivity.NETWORK_POLICY_WIFI_ONLY_INDEX]);
            if (networkInfo == null) {
                setSession();
                addTorrentsToSession();
                DownloadService.mLibTorrent.ResumeSession();
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                if (isNetPolicyWifiOnly)
                    DownloadService.mLibTorrent.PauseSession();
                else {
                    setSession();
                    addTorrentsToSession();
                    DownloadService.mLibTorrent.ResumeSession();
                }
            } else {
                setSession();
                addTorrentsToSession();
                DownloadService.mLibTorrent.ResumeSession();
            }
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can obtain the service instance from
         * the binder.
         */
        DownloadService getService() {
            Util.debug(TAG, "getService _service +" + DownloadService.this);
            return DownloadService.this;
        }
    }

    private void scanCompletedMediaFiles(TorrentInfo torrentInfo) {
        // Selects this torrent's file rows whose progress equals their size and sends one
        // media-scanner broadcast per file, built from the save path plus the stored file name.
        TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = torrentsDB.getReadableDatabase();
        final String[] FROM = {BaseColumns._ID, "file_name", "file_size", "file_progress" };
        String WHERE = "hash_info = ? AND file_progress = file_size";
        final Cursor mCursor = db.query("file_list", FROM, WHERE, new String[] { torrentInfo.getHash() }, null, null, null);
        mCursor.moveToFirst();
        while (!mCursor.isAfterLast()) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File file = new File(torrentInfo.getSavePath() + "/" + mCursor.getString(mCursor.getColumnIndex("file_name")));
            intent.setData(Uri.fromFile(file));
            sendBroadcast(intent);
            mCursor.moveToNext();
        }
        mCursor.close();
    }

    public long getTorrentDownloadSize(String hash) {
        // Reads the size from the stored .torrent file, so it works for torrents that are not in
        // the session.
        return mLibTorrent.GetTorrentSize(Util.getTorrentFileInternalPath(hash, this));
    }

    /**
     * One compiled statement is rebound per file, with the array index as file_index. The
     * "file_progress <> ?" condition skips rows that already hold the new value, so unchanged
     * files are not rewritten.
     */
    private void updateFileProgress(String hash, long[] progressArray) {
        TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = torrentsDB.getWritableDatabase(); 
        String sqlFileProgressUpdate = "UPDATE file_list SET file_progress =  ?  WHERE hash_info =  ?  AND file_index = ? AND file_progress <>  ?";
        SQLiteStatement updateStatement = db.compileStatement(sqlFileProgressUpdate);
        for (int i = 0; i < Array.getLength(progressArray); i++) {
            updateStatement.bindLong(1, progressArray[i]);
            updateStatement.bindString(2, hash);
            updateStatement.bindLong(3, i);
            updateStatement.bindLong(4, progressArray[i]);
            updateStatement.executeUpdateDelete();
        }
        updateStatement.close();
    }

    public EventBus getEventBus(String hash) {
        // Created lazily, so a subscriber and the refresh loop get the same bus for a hash
        // whichever asks first.
        if (mEventBusMap.get(hash) == null) mEventBusMap.put(hash, new EventBus());
        return mEventBusMap.get(hash);
    }

    private void setStatusRefreshHandler() {
        // Each tick reads the session status, broadcasts its paused flag and rewrites the
        // foreground notification: a Wi-Fi-only message while paused, else the active count and
        // the speeds. It then walks a snapshot of mHashList and handles only torrents whose state
        // is active. Last it reposts itself after REFRESH_TIME, which happens only while
        // mRefreshPaused is false.
        mHandler = new Handler();
        mRefreshStatusesRunnable = new Runnable() {
            @Override
            public void run() {
                if (!mRefreshPaused) {
                    Util.debug(TAG, "!!!run in service!" + mHandler + "this " + this + "D_" + DownloadService.this);

                    SessionStatus mSessionStatus = mLibTorrent.GetSessionStatus();
                    /* send session status broadcast */
                    Intent sessionStatusIntent = new Intent(SESSION_STATUS_INTENT_ACTION);
                    sessionStatusIntent.putExtra(SESSION_PAUSED_KEY, mSessionStatus.paused);
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(sessionStatusIntent);
                    if (mSessionStatus.paused)
                        notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name), getString(R.string.nofif_wifi_only), contentIntent);
                    else
                        notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name), getString(R.string.notif_active_torrents) + TorrentSQLHelper.getActiveTorrentCount(getApplicationContext()) + "     " + getString(R.string.notif_down) + Util.getSpeedString(mSessionStatus.download_rate) + "  " + getString(R.string.notif_up) + Util.getSpeedString(mSessionStatus.upload_rate), contentIntent);
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                    Iterator<String> mIterator = mHashList.iterator();
                    while (mIterator.hasNext()) {
                        String hash = mIterator.next();
                        TorrentInfo mTorrentInfo = TorrentInfo.getTorrentInfo(DownloadService.this, hash);
                        if (mTorrentInfo.getState() == TorrentInfo.STATE_ACTIVE) {
                            TorrentStatus mTs = mLibTorrent.GetTorrentStatusInfo(hash);
                            Util.debug(TAG, "TorrentStatus mTs" + mTs);
                            // The library may return null status for a hash that is not in the
                            // session; such torrents get no update or event this tick.
                            if (mTs != null && mTorrentInfo != null && mTorrentInfo.getState() != TorrentInfo.STATE_STOPPED) {
                                boolean newStatus = false;
                                // A change means the stored status differs from the live one:
                                // stored downloading and live seeding sets newStatus.
                                if (mTorrentInfo.getStatus() != mTs.getStatus()) newStatus = true;
                                // While downloading, the row is rewritten every tick; otherwise
                                // only on a change. The progress column is written only when the
                                // stored status was downloading and has just changed, so it keeps
                                // the last downloading value.
                                if (mTs.getStatus() == TorrentStatus.STATUS_DOWNLOADING || newStatus) {
                                    Util.debug(TAG, "before update progress");
                                    SQLiteDatabase db = TorrentSQLHelper.getInstance(getApplicationContext()).getWritableDatabase();
                                    ContentValues values = new ContentValues();
                                    if (newStatus && (mTorrentInfo.getStatus() == TorrentStatus.STATUS_DOWNLOADING)) values.put("progress", mTs.progress);
                                    values.put("status", mTs.getStatus());
                                    db.update("torrents", values, "hash_info = ?", new String[] { hash });
                                    Util.debug(TAG, "after update progress");
                                }
                                if (mTs.getStatus() == TorrentStatus.STATUS_DOWNLOADING && !newStatus) {

                                }
                                // Fires when a magnet's stored status was metadata download and
                                // has just changed while no metadata is stored. Metadata, file
                                // names and sizes are saved, then a .torrent file is generated in
                                // internal storage. On success the type becomes TYPE_TORRENT, so
                                // later calls to addTorrentsToSession load the file instead of the
                                // uri.
                                if (newStatus && !mTorrentInfo.hasMetadata() && (mTorrentInfo.getStatus() == TorrentStatus.STATUS_DOWNLOADING_METADATA)) {
                                    /*update db with file list and metadata */
                                    TorrentFile metadata = mLibTorrent.GetMetadataDetails(hash);
                                    if (metadata != null) {
                                        String[] fileList = mLibTorrent.GetMetadataFileList(hash);
                                        long[] fileSizes = mLibTorrent.GetMetadataFileSizes(hash);
                                        mTorrentInfo.setMetadata(metadata, fileList, fileSizes);
                                        for (FileListItem item : TorrentInfo.getTorrentInfo(DownloadService.this, hash).getFileList()) {
                                            Util.debug(TAG, "mTorrentInfo2 !file: " + item.getName());
                                        }
                                    }
                                    Util.debug(TAG, "before GenerateTorrentFromMagnet");
                                    boolean torrentFileCreated = mLibTorrent.GenerateTorrentFromMagnet(hash, Util.getTorrentFileInternalPath(hash, DownloadService.this));
                                    Util.debug(TAG, "GenerateTorrentFromMagnet: " + torrentFileCreated);
                                    if (torrentFileCreated) mTorrentInfo.setType(TorrentInfo.TYPE_TORRENT);
                                }
                                // When file checking has just ended, per-file progress is saved
                                // and listeners are told to reload the torrent.
                                if (newStatus && (mTorrentInfo.getStatus() == TorrentStatus.STATUS_CHECKING_FILES)) {
                                    updateFileProgress(hash, mLibTorrent.GetFilesProgress(hash));
                                    Intent torrentCompleteIntent = new Intent(TORRENT_COMPLETE_INTENT_ACTION);
                                    torrentCompleteIntent.putExtra(HASH_KEY, hash);
                                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(torrentCompleteIntent);
                                }
                                /*state finished */
                                if (newStatus && (mTs.getStatus() == TorrentStatus.STATUS_SEEDING || mTs.getStatus() == TorrentStatus.STATUS_FINISHED)
                                        && (mTorrentInfo.getStatus() == TorrentStatus.STATUS_DOWNLOADING || mTorrentInfo.getStatus() == TorrentStatus.STATUS_CHECKING_FILES || mTorrentInfo.getStatus() == TorrentStatus.STATUS_CHECKING_RESUME_DATA)) {
                                    /* save resume data once the torrent has finished */
                                    saveResume(hash);
                                    // Completion path: the live status is seeding or finished and
                                    // has just changed from downloading, checking files or
                                    // checking resume data. Resume data is saved, an optional
                                    // finished notification shown, file rows updated, media files
                                    // scanned, listeners notified and the completed_count
                                    // preference raised by one.
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DownloadService.this);
                                    if (prefs.getBoolean("notification_enabled", TorrentPreferenceActivity.NOTIFICATION_ENABLED_DEFAULT)) {
                                        // Posted under the torrent's TID so each torrent's
                                        // finished notice replaces only its own, apart from the
                                        // foreground one; sound is added only when the sound
                                        // preference is on.
                                        Notification mFinishedNotification = new Notification.Builder(DownloadService.this).setContentTitle(getString(R.string.nofif_finished)).setContentText(mTorrentInfo.getName()).setSmallIcon(R.drawable.ic_stat_downloaded).setOnlyAlertOnce(true).getNotification();
                                        if (prefs.getBoolean("notification_sound", TorrentPreferenceActivity.NOTIFICATION_SOUND_DEFAULT)) mFinishedNotification.defaults = Notification.DEFAULT_SOUND;
                                        mNotificationManager.notify(mTorrentInfo.getTID(), mFinishedNotification);
                                    }
                                    // Selected files are first marked full size, then the live
                                    // per-file progress overwrites any row whose value differs.
                                    setFilesCompleted(hash);
                                    updateFileProgress(hash, mLibTorrent.GetFilesProgress(hash));
                                    // Must follow the file_list updates, because the scan selects
                                    // only rows whose progress equals their size.
                                    scanCompletedMediaFiles(mTorrentInfo);
                                    Intent torrentCompleteIntent = new Intent(TORRENT_COMPLETE_INTENT_ACTION);
                                    torrentCompleteIntent.putExtra(HASH_KEY, hash);
                                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(torrentCompleteIntent);
                                    /*inc completed count pref*/
                                    int completedCount = prefs.getInt("completed_count", 0);
                                    completedCount++;
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt("completed_count", completedCount);
                                    editor.commit();
                                }
                                // Same lazy creation as getEventBus, so subscribers that asked for
                                // the bus earlier receive this event.
                                if (mEventBusMap.get(hash) == null) mEventBusMap.put(hash, new EventBus());
                                // The ETA string comes from progress, total wanted size and
                                // download rate; newStatus lets subscribers tell a transition from
                                // a routine tick.
                                mEventBusMap.get(hash).post(new StatusEvent(hash, mTs, Util.getETAString(Util.getETA(mTs.progress, mTs.totalWanted, mTs.downloadRate)), newStatus));
                                Util.debug(TAG, "!!!broadcast sent:" + hash);
                            }
                        }
                    }
                    // Reposted only from inside the not-paused branch; onDestroy sets the flag and
                    // removes pending callbacks, which ends the loop.
                    mHandler.postDelayed(this, REFRESH_TIME);
                }
            }
        };
    }

}
