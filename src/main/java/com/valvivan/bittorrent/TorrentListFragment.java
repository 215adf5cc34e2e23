/*
 * Shows one filtered list of torrents from the SQLite torrents table and keeps each row updated
 * from live status events sent by the download service. Each fragment picks its SQL filter from
 * its fragment tag, restarts a loader whose cursor feeds TorrentListAdapter, and keeps that cursor
 * for click handling. Binding a row stores the row's views in a per-hash
 * TorrentItemBroadCastReceiver. That receiver is subscribed to the torrent's EventBus whenever a
 * service reference is held, and it is unsubscribed and dropped in onPause. Start, stop and delete
 * go through the service when a reference is held and otherwise update the database directly. The
 * host activity supplies the service reference and must also implement
 * TorrentInfo.OnTorrentStateChanged.
 */
package com.valvivan.bittorrent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.commonsware.cwac.loaderex.SQLiteCursorLoader;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

public class TorrentListFragment extends Fragment implements
		android.widget.AdapterView.OnItemClickListener,
		android.widget.AdapterView.OnItemLongClickListener,
		TorrentInfo.OnTorrentStateChanged,
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "TorrentListFragment";
	public static final String FRAGMENT_TAG = "TorrentListFragment";
	/**
	 * The fragment tags also select the filter: _0 lists all torrents, _1 completed ones and _2
	 * downloading ones. onResume and refreshCursor compare getTag() against these same strings, so
	 * a fragment added under any other tag gets none of the three filters.
	 */
	public static final String FRAGMENT_TAG_ALL = "TorrentListFragment_0";
	public static final String FRAGMENT_TAG_COMPLETED = "TorrentListFragment_1";
	public static final String FRAGMENT_TAG_DOWNLOADING = "TorrentListFragment_2";
	private static final String DIALOG_FRAGMENT_TAG = "TorrentListFragment Delete";

	private static final int REFRESH_TIME = 2000;

	/**
	 * These typefaces are static, so every list fragment shares them, and each onCreateView
	 * overwrites them to suit the current screen width. bindView reads them for every row it
	 * binds.
	 */
	private static Typeface mTypefaceBC;
	private static Typeface mTypefaceM;
	private static Typeface mTypefaceT;

	/**
	 * Item ids for the contextual bar. Both Delete entries share ACTION_MODE_ITEM_DELETE, so one
	 * switch case handles the top-level item and the overflow item alike.
	 */
	private static final int ACTION_MODE_ITEM_START = 200;
	private static final int ACTION_MODE_ITEM_STOP = 202;
	private static final int ACTION_MODE_ITEM_DELETE = 206;
	private static final int ACTION_MODE_ITEM_FORCE_RECHECK = 205;
	/**
	 * onPrepareActionMode toggles these group ids. The active group holds Stop and the More
	 * submenu, and the stopped group holds Start and Delete.
	 */
	private static final int ACTION_MODE_GROUP_ACTIVE = 300;
	private static final int ACTION_MODE_GROUP_STOPPED = 301;

	private ServiceConnection mConnection;
	/**
	 * Null while no service is running, after onStop, or after a stop or delete leaves no active
	 * torrent. Callers check it, or refresh it through takeDownloadService, before use.
	 */
	private DownloadService mDownloadService;
	TorrentListAdapter mTorrentListAdapter;
	/**
	 * The cursor the adapter currently shows. Click handlers move it to the clicked position,
	 * which matches the list row because the adapter maps cursor rows one to one.
	 */
	private Cursor mLoaderCursor = null;
	/**
	 * The host activity, told when a torrent is started without a service so that it can react to
	 * the change.
	 */
	private TorrentInfo.OnTorrentStateChanged mTorrentListActivityListener;
	TextView sessionStatusTextView;
	SessionStatusReceiver sessionStatusReceiver = new SessionStatusReceiver();
	ActionMode mActionMode;
	TorrentListFragmentActivity mActivity;

	private boolean mListRefreshPaused;

	Runnable mUpdateTimeTask;
	Handler mHandler;
	/**
	 * The count of torrents whose state is not 1, updated at the end of each refreshCursor.
	 */
	private long notStoppedCount;

	TorrentSQLHelper torrentsDB;
	public static final String KEY_HASH = "hash";
	HashMap<String, TorrentStatus> mTorrentInfoMap;

	String[] FROM = { "_id", "name", "hash_info", "state", "progress" };

	/**
	 * 0 for the all list, 1 for downloading and 2 for completed. It is always set from the tag
	 * together with mWhereCondition.
	 */
	int mLoaderId;
	/**
	 * SQL predicate that onCreateLoader splices into the loader query. It must be set before
	 * restartLoader runs, because the new loader reads it at creation.
	 */
	private String mWhereCondition;
	/**
	 * One receiver per torrent hash. bindView fills it, setReceiver and bindView subscribe its
	 * entries, and onPause empties it.
	 */
	private HashMap<String, TorrentItemBroadCastReceiver> mReceiverMap;

	/**
	 * Builds the list and the session banner, picks typefaces, starts the service when any torrent
	 * is not stopped, and takes any service the activity already holds. Both casts of
	 * getActivity() require the host to be a TorrentListFragmentActivity that also implements
	 * TorrentInfo.OnTorrentStateChanged, otherwise they throw ClassCastException.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Util.debug(TAG, "onCreateView" + getTag());

		View v = inflater.inflate(R.layout.fragment_torrent_list2, container,
				false);
		Util.debug(TAG, "savedInstanceState" + savedInstanceState);
		ListView mTorrentListView = (ListView) v
				.findViewById(R.id.list_torrent);

		sessionStatusTextView = (TextView) v
				.findViewById(R.id.list_session_status);
		Typeface mTypefaceSessionStatus = Util
				.getTypefaceRobotoMedium(getActivity());
		sessionStatusTextView.setTypeface(mTypefaceSessionStatus);

		setHasOptionsMenu(true);

		mTypefaceBC = Util.getTypefaceRobotoCondensedBold(getActivity());
		mTypefaceM = Util.getTypefaceRobotoMedium(getActivity());

		Configuration config = getResources().getConfiguration();
		// A smallest width of 600dp or more selects thin, light and medium faces for progress,
		// details and name. Smaller screens get light, medium and condensed bold for the same
		// roles.
		if (config.smallestScreenWidthDp >= 600) {
			mTypefaceT = Util.getTypefaceRobotoThin(getActivity());
			mTypefaceM = Util.getTypefaceRobotoLight(getActivity());
			mTypefaceBC = Util.getTypefaceRobotoMedium(getActivity());
		} else {
			mTypefaceBC = Util.getTypefaceRobotoCondensedBold(getActivity());
			mTypefaceT = Util.getTypefaceRobotoLight(getActivity());
			mTypefaceM = Util.getTypefaceRobotoMedium(getActivity());
		}

		mConnection = new ServiceConnection() {

			/**
			 * Called when connection to service has been established.
			 * 
			 * @param name
			 *            Application component name of the service we are
			 *            connected to.
			 * @param service
			 *            Communication channel with the service.
			 */
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Util.debug(TAG + this, "onServiceConnected++++++++++++F");
				// The cast to DownloadService.LocalBinder holds only for a service running in this
				// process. After it, the receivers are subscribed to the new service's buses.
				mDownloadService = ((DownloadService.LocalBinder) service)
						.getService();

				// Register the eventbus of each hash in the receiver map
				setReceiver();
			}

			/**
			 * Called when connection to service has been lost. May happen when
			 * process hosting the service has crashed or been killed.
			 * 
			 * @param name
			 *            Application component that has been disconnected.
			 */
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Util.debug(TAG + this, "onServiceDiconnected-----------F");
				mDownloadService = null;
			}
		};

		torrentsDB = TorrentSQLHelper.getInstance(getActivity());

		// The count query only decides whether the service is started. startService itself runs on
		// a separate thread and uses the application context.
		if (getNotStoppedCount() > 0) {

			// Start the service if at least one torrent is not stopped
			Thread mThread = new Thread() {
				public void run() {
					getActivity()
							.getApplicationContext()
							.startService(
									new Intent(getActivity()
											.getApplicationContext(),
											DownloadService.class));
				}
			};
			mThread.start();
		}

		// The map starts empty, so the setReceiver call below has nothing to subscribe until
		// bindView adds rows. bindView then subscribes each new entry itself when a service is
		// held.
		mReceiverMap = new HashMap<String, TorrentItemBroadCastReceiver>();
		// The adapter starts without a cursor. onLoadFinished supplies one after onResume restarts
		// the loader.
		mTorrentListAdapter = new TorrentListAdapter(getActivity(), null, 0);
		mTorrentListView.setAdapter(mTorrentListAdapter);
		mTorrentListView.setOnItemClickListener(this);
		mTorrentListView.setOnItemLongClickListener(this);
		mListRefreshPaused = false;

		mActivity = (TorrentListFragmentActivity) getActivity();
		mDownloadService = mActivity.getDownloadService();
		if (mDownloadService != null) {
			setReceiver();
		}
		Util.debug(TAG, "mDownloadService" + mDownloadService);

		mTorrentListActivityListener = (TorrentInfo.OnTorrentStateChanged) getActivity();

		return v;
	}

	/**
	 * Ends any open contextual bar, then unsubscribes every receiver from its bus. Entries are
	 * removed through the iterator, so the map can be emptied while it is being walked. Rows bound
	 * after the next resume create fresh entries.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Util.debug(TAG, "onPause " + getTag());

		if (mActionMode != null) {
			mActionMode.finish();
		}

		/*
		 * Iterate through the receiver map and unregister eventbus for each
		 * hash
		 */
		Iterator<Map.Entry<String, TorrentItemBroadCastReceiver>> it = mReceiverMap
				.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, TorrentItemBroadCastReceiver> entry = it.next();
			Util.debug(TAG,
					"onPause while unregister " + entry.getKey());
			TorrentItemBroadCastReceiver receiver = entry.getValue();
			receiver.unRegisterEventBus();
			it.remove();
		}

		mListRefreshPaused = true;

	}

	/**
	 * Registers for the session-status broadcast, which onStop unregisters. Only when some torrent
	 * is not stopped does it take the service from the activity again, so the receivers get
	 * resubscribed.
	 */
	@Override
	public void onStart() {

		super.onStart();

		// Registering to session status broadcast
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				sessionStatusReceiver,
				new IntentFilter("com.valvivan.bittorrent.session_status"));

		if (getNotStoppedCount() > 0) {

			// Take the service from the activity and register the eventBus of
			// each torrent
			mActivity = (TorrentListFragmentActivity) getActivity();
			mDownloadService = mActivity.getDownloadService();
			if (mDownloadService != null) {
				setReceiver();
			}
		}

	}

	/**
	 * Maps the tag to a filter and loader id, then reloads. For example, tag TorrentListFragment_2
	 * gives the downloading filter and loader 1. A tag matching none of the three keeps the
	 * previous condition with loader 0.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Util.debug(TAG, "onResume TAG:" + getTag());

		mLoaderId = 0;
		if (getTag().equals("TorrentListFragment_0")) {
			mWhereCondition = " 1=1 ";
			mLoaderId = 0;
		}
		if (getTag().equals("TorrentListFragment_2")) {
			// Downloading means state 0 rows whose status is neither 5 nor 4, plus stopped (state
			// 1) rows whose progress is below 1. IFNULL counts a missing progress as 0, so a
			// stopped row with NULL progress is listed here.
			mWhereCondition = "( state = 0 AND status not in (5,4)) OR (state = 1 AND IFNULL(progress, 0) < 1 )";
			mLoaderId = 1;
		}
		if (getTag().equals("TorrentListFragment_1")) {
			// Completed means rows with status 5 or 4, or with progress exactly 1, whatever their
			// state.
			mWhereCondition = "status in (5,4) OR progress = 1";
			mLoaderId = 2;
		}
		Util.debug(TAG, "onResume mWhereCondition " + mWhereCondition);

		mListRefreshPaused = false;
		refreshCursor();
	}

	// Called to release anything that's not needed when UI is hidden
	public void onStop() {
		super.onStop();
		Util.debug(TAG, "onStop");

		// Unregister Session status receiver
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				sessionStatusReceiver);

		try {
			Util.debug(TAG, "oS before" + mConnection);
			mDownloadService = null;
			Util.debug(TAG, "oS after");
		} catch (RuntimeException e) {
			Util.debug(TAG, "unbind RuntimeException");
		}

	}

	public void onDestroyView() {
		super.onDestroyView();
		Util.debug(TAG, "onDestroyView");
	}

	/**
	 * Keeps the service reference in step with torrent state. All-active with no reference takes
	 * the service from the activity, and all-stopped drops it. A single activation re-runs
	 * setReceiver, so any receiver not yet on its hash's bus is subscribed. Every case ends with a
	 * list reload.
	 */
	public void onStateChanged(int state, String hash) {
		if (state == TorrentInfo.STATE_CHANGED_ALL_ACTIVE && mDownloadService == null) {
			Util.debug(TAG + this, "onStateChanged will bind");
			// Take the service from the activity and register the eventBus
			// of each torrent
			mActivity = (TorrentListFragmentActivity) getActivity();
			mDownloadService = mActivity.getDownloadService();
			if (mDownloadService != null) {
				setReceiver();
			}
		}
		if (state == TorrentInfo.STATE_CHANGED_ALL_STOPPED) {
			mDownloadService = null;
		}
		if (state == TorrentInfo.STATE_CHANGED_ACTIVE && mDownloadService != null) {
			setReceiver();
		}
		refreshCursor();
	}

	/**
	 * The list's service; a missing reference is taken from the activity, as Start does. Null
	 * while no service runs.
	 */
	private DownloadService takeDownloadService() {
		if (mDownloadService == null) {
			mActivity = (TorrentListFragmentActivity) getActivity();
			mDownloadService = mActivity.getDownloadService();
		}
		return mDownloadService;
	}

	/* Stop from the long-press bar and from a row's bar. */
	private void stopTorrent(String hash) {
		// If stopping leaves no active torrent, the service is stopped and the reference cleared,
		// so later actions take the database path until a service is running again.
		if (takeDownloadService() != null) {
			mDownloadService.stopTorrent(hash);
			if (TorrentSQLHelper.getActiveTorrentCount(getActivity()) == 0) {
				mDownloadService.stopSelf();
				mDownloadService = null;
			}
		} else {
			// With no service the torrent is in no session, so only its row is marked
			// stopped (state 1), as stopTorrent does in the database
			ContentValues values = new ContentValues();
			values.put("state", TorrentInfo.STATE_STOPPED);
			TorrentSQLHelper.getInstance(getActivity()).getWritableDatabase()
					.update("torrents", values, "hash_info = ?", new String[] { hash });
		}
	}

	/**
	 * COUNT(*) always returns one row, even on an empty table, so simpleQueryForLong returns 0
	 * there instead of throwing. State 1 is the stopped value that stopTorrent writes.
	 */
	private long getNotStoppedCount() {
		TorrentSQLHelper torrentsDB = TorrentSQLHelper
				.getInstance(getActivity());
		SQLiteDatabase db = torrentsDB.getReadableDatabase();
		String sql = "SELECT COUNT(*) FROM torrents WHERE state != 1";
		SQLiteStatement statement = db.compileStatement(sql);
		long result = statement.simpleQueryForLong();
		statement.close();
		return result;

	}

	/**
	 * 
	 * Iterate through the receiver map and register eventbus for each hash
	 * 
	 */
	private void setReceiver() {

		Util.debug(TAG + this, "setReceiver start" + mReceiverMap);
		if (mReceiverMap != null) {

			// mDownloadService is used below without a null check. Each caller either checks it
			// first or has just assigned it from the binder.
			Iterator<Map.Entry<String, TorrentItemBroadCastReceiver>> it = mReceiverMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, TorrentItemBroadCastReceiver> entry = it.next();
				Util.debug(TAG, "while register " + entry.getKey());
				TorrentItemBroadCastReceiver receiver = entry.getValue();
				// The identity check skips receivers already subscribed to this hash's bus, so
				// a receiver is registered at most once per bus however often this runs.
				if (receiver.tEventBus != mDownloadService.getEventBus(entry.getKey())) {
					receiver.setEventBus(mDownloadService
							.getEventBus(entry.getKey()));
				}
			}
		}

		Util.debug(TAG + this, "setReceiver end");
	}

	/**
	 * Re-derives the filter and loader id from the tag using the same mapping as onResume, so
	 * calls from events, actions or the delete dialog get a query too. It then restarts the loader
	 * and recounts the torrents that are not stopped.
	 */
	private void refreshCursor() {
		Util.debug(TAG, "refreshCursor " + getTag());
		Util.debug(TAG, "refreshCursor mwhere=" + mWhereCondition);

		// Only logs the fragment's lifecycle flags when no filter has been chosen yet.
		if (mWhereCondition == null) {
			Util.debug(TAG, getTag());
			Util.debug(TAG, "isVisible()" + isVisible());
			Util.debug(TAG, "isRemoving()" + isRemoving());
			Util.debug(TAG, "isResumed()" + isResumed());
			Util.debug(TAG, "isInLayout()" + isInLayout());
			Util.debug(TAG, "isAdded()" + isAdded());
			Util.debug(TAG, "isDetached()" + isDetached());
			Util.debug(TAG, "isHidden()" + isHidden());

		}
		if (getTag().equals("TorrentListFragment_0")) {
			mWhereCondition = " 1=1 ";
			mLoaderId = 0;
		}
		if (getTag().equals("TorrentListFragment_2")) {
			mWhereCondition = "( state = 0 AND status not in (5,4)) OR (state = 1 AND IFNULL(progress, 0) < 1 )";
			mLoaderId = 1;
		}
		if (getTag().equals("TorrentListFragment_1")) {
			mWhereCondition = "status in (5,4) OR progress = 1";
			mLoaderId = 2;
		}

		// restartLoader discards the old loader and calls onCreateLoader again, which reads
		// mWhereCondition, so the condition has to be set above first. A detached fragment skips
		// the reload but still recounts.
		if (!isDetached()) {
			getLoaderManager().restartLoader(mLoaderId, null, this);
		}

		notStoppedCount = getNotStoppedCount();

	}

	/**
	 * Lets the host hand over a service reference. A non-null service subscribes the receivers at
	 * once, and null just clears the reference.
	 */
	public void setDownloadService(DownloadService service) {
		mDownloadService = service;
		if (mDownloadService != null) {
			setReceiver();
		}
	}

	/**
	 * The selected columns include _id, which CursorAdapter requires, and they are the columns
	 * that the adapter and click handlers read by name. For example, on the all tab the query ends
	 * in WHERE 1=1 and returns every row.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Util.debug(TAG + this, "onCreateLoader" + getTag());
		String mLoaderQuery = "SELECT _id, name, hash_info, state, progress FROM torrents WHERE "
				+ mWhereCondition + " ;";
		Util.debug(TAG + this, "onCreateLoader:" + mLoaderQuery);
		return new SQLiteCursorLoader(getActivity(),
				torrentsDB, mLoaderQuery, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		Util.debug(TAG + this, "onLoadFinished:");
		// changeCursor closes the previous cursor. mLoaderCursor is replaced in the same step, so
		// it always points at the cursor the adapter shows.
		mTorrentListAdapter.changeCursor(cursor);
		mLoaderCursor = cursor;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		mTorrentListAdapter.changeCursor(null);
		mLoaderCursor = null;
	}

	/**
	 * Reads the hash, name and state from the pressed row and captures them in a new contextual
	 * bar callback. The captured state is a snapshot taken at the press, and it decides which menu
	 * group the bar shows.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view,
			int position, long id) {
		mLoaderCursor.moveToPosition(position);
		final String iHash = mLoaderCursor.getString(mLoaderCursor
				.getColumnIndex("hash_info"));
		final String iName = mLoaderCursor.getString(mLoaderCursor
				.getColumnIndex("name"));
		final int iCurrentState = mLoaderCursor.getInt(mLoaderCursor
				.getColumnIndex("state"));
		ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

			MenuItem startItem, stopItem, deleteItem1, deleteItem2, recheckItem;

			// Called when the action mode is created; startActionMode() was
			// called
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Start and Delete form the stopped group, while Stop and a More submenu holding
				// Delete and Force recheck form the active group, so Delete can be reached in
				// both.
				startItem = menu.add(ACTION_MODE_GROUP_STOPPED,
						ACTION_MODE_ITEM_START, 0,
						R.string.action_mode_item_start);
				startItem.setIcon(PrefUtils.getDrawableRes(getActivity(),
						"ic_actionmode_playback_play"));
				startItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				deleteItem1 = menu.add(ACTION_MODE_GROUP_STOPPED,
						ACTION_MODE_ITEM_DELETE, 0,
						R.string.action_mode_item_delete);
				deleteItem1.setIcon(PrefUtils.getDrawableRes(getActivity(),
						"ic_actionmode_trash"));
				deleteItem1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				stopItem = menu.add(ACTION_MODE_GROUP_ACTIVE,
						ACTION_MODE_ITEM_STOP, 0,
						R.string.action_mode_item_stop);
				stopItem.setIcon(PrefUtils.getDrawableRes(getActivity(),
						"ic_actionmode_playback_stop"));
				stopItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

				SubMenu subMenu1 = menu.addSubMenu(ACTION_MODE_GROUP_ACTIVE, 0,
						0, R.string.action_mode_item_more);
				subMenu1.setIcon(PrefUtils.getDrawableRes(getActivity(),
						"ic_actionmode_overflow"));

				deleteItem2 = subMenu1.add(0, ACTION_MODE_ITEM_DELETE, 0,
						R.string.action_mode_item_delete);
				deleteItem2.setIcon(PrefUtils.getDrawableRes(getActivity(),
						"ic_actionmode_trash"));
				deleteItem2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				recheckItem = subMenu1.add(0, ACTION_MODE_ITEM_FORCE_RECHECK,
						0, R.string.action_mode_item_force_recheck);
				recheckItem.setIcon(PrefUtils.getDrawableRes(getActivity(),
						"ic_actionmode_reload"));
				recheckItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

				return true;
			}

			// Called each time the action mode is shown. Always called after
			// onCreateActionMode, but
			// may be called multiple times if the mode is invalidated.
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Started torrents show the active group, stopped ones the
				// stopped group
				if (iCurrentState == TorrentInfo.STATE_ACTIVE) {
					menu.setGroupVisible(ACTION_MODE_GROUP_ACTIVE, true);
					menu.setGroupVisible(ACTION_MODE_GROUP_STOPPED, false);
				}
				if (iCurrentState == TorrentInfo.STATE_STOPPED) {
					menu.setGroupVisible(ACTION_MODE_GROUP_ACTIVE, false);
					menu.setGroupVisible(ACTION_MODE_GROUP_STOPPED, true);
				}

				// A state other than active or stopped skips both branches and leaves every item
				// visible, as added.
				return false; // Return false if nothing is done
			}

			// Called when the user selects a contextual menu item
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Every handled item closes the bar with mode.finish(). Start and stop also reload
				// the list, because the new state can move the row into or out of the tab's
				// filter.
				switch (item.getItemId()) {
				case ACTION_MODE_ITEM_START:
					// Was stopped
					if (TorrentInfo.getTorrentInfo(getActivity(), iHash)
							.getState() == TorrentInfo.STATE_STOPPED) {
						Util.debug(TAG, "was stopped");
						if (mDownloadService != null) {
							Util.debug(TAG, "mDownloadService != null");
							mDownloadService.startTorrent(iHash);
						} else {
							Util.debug(TAG, "mDownloadService != null _ else  ");
							// Start the torrent without the service instance
							torrentsDB = TorrentSQLHelper
									.getInstance(getActivity());
							SQLiteDatabase db = torrentsDB.getWritableDatabase();
							ContentValues values = new ContentValues();
							values.put("state", TorrentInfo.STATE_ACTIVE);
							db.update("torrents", values, "hash_info = ?",
									new String[] { iHash });

							// Start the service
							Thread mThread = new Thread() {
								public void run() {
									getActivity().startService(
											new Intent(getActivity(),
													DownloadService.class));
								}
							};
							mThread.start();

							// Take the service from the activity and register
							// the eventBus of each torrent
							mActivity = (TorrentListFragmentActivity) getActivity();
							// When the activity has no service yet, the receivers stay
							// unsubscribed until onServiceConnected, setDownloadService or
							// onStateChanged supplies one.
							mDownloadService = mActivity.getDownloadService();
							if (mDownloadService != null) {
								setReceiver();
							}

							// Notify the activity that the torrent was started
							mTorrentListActivityListener.onStateChanged(TorrentInfo.STATE_ACTIVE, iHash);
						}
					}

					refreshCursor();
					mode.finish(); // Action picked, so close the CAB
					return true;

				case ACTION_MODE_ITEM_STOP:

					stopTorrent(iHash);
					refreshCursor();
					mode.finish(); // Action picked, so close the CAB
					return true;

				case ACTION_MODE_ITEM_DELETE:

					// The dialog gets the name and hash through its arguments. Nothing is deleted
					// until one of its delete buttons is pressed.
					TorrentDeleteDialog newFragment = TorrentDeleteDialog
							.newInstance(iName, iHash);
					newFragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);

					mode.finish(); // Action picked, so close the CAB
					return true;

				case ACTION_MODE_ITEM_FORCE_RECHECK:

					Util.debug(TAG, "POPUP_MENU_ITEM_FORCE_RECHECK click"
							+ mDownloadService);

					// With no service the torrent is in no session, and there is nothing to recheck.
					if (takeDownloadService() != null) {
						mDownloadService.forceRecheck(iHash);
					}
					mode.finish(); // Action picked, so close the CAB
					return true;

				default:
					return false;
				}
			}

			// Called when the user exits the action mode
			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}
		};

		// The returned mode is kept so that onPause can finish it if the bar is still open.
		mActionMode = getActivity().startActionMode(mActionModeCallback);
		mActionMode.setTitle(iName);

		return true;
	}

	/**
	 * Opens the details screen for the clicked row's hash, which is passed under KEY_HASH.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mLoaderCursor.moveToPosition(position);

		new TorrentDetailsPagerFragment();
		Bundle args = new Bundle();
		args.putString(KEY_HASH,
				mLoaderCursor.getString(mLoaderCursor
						.getColumnIndex("hash_info")));
		Intent i = new Intent(getActivity(), TorrentDetailsActivity.class);
		i.putExtras(args);
		startActivity(i);

	}

	/**
	 * Shows the banner when the session is paused and hides it otherwise. A missing session_paused
	 * extra counts as false, which hides it.
	 */
	private class SessionStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			boolean sessionPaused = intent.getBooleanExtra(
					"session_paused", false);
			Util.debug(TAG, "=received session paused broadcast for "
					+ sessionPaused);

			if (sessionPaused) {
				sessionStatusTextView.setVisibility(View.VISIBLE);
			} else {
				sessionStatusTextView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Rows come straight from the loader cursor. Binding a row also attaches its views to the
	 * receiver for its hash.
	 */
	private class TorrentListAdapter extends CursorAdapter {

		public TorrentListAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);

		}

		/**
		 * Inflates a row without attaching it to the parent. The hash read here is only logged.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			Util.debug(TAG, "newView p: " + parent);

			Util.debug(TAG,
					"n:"
							+ cursor.getString(cursor
									.getColumnIndex("hash_info")));

			View v = LayoutInflater.from(context).inflate(
					R.layout.torrent_list_item, parent, false);

			return v;
		}

		/**
		 * Builds a fresh row for every position and never reuses convertView, so each receiver's
		 * views belong to one row only. The two checks restate CursorAdapter's own preconditions:
		 * a valid cursor and a reachable position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (!mDataValid) {
				throw new IllegalStateException(
						"this should only be called when the cursor is valid");
			}
			if (!mCursor.moveToPosition(position)) {
				throw new IllegalStateException("couldn't move cursor to position "
						+ position);
			}

			View v = newView(mContext, mCursor, parent);
			bindView(v, mContext, mCursor);
			return v;
		}

		/**
		 * Applies the shared typefaces, fills the name, the state and, for stopped torrents, the
		 * progress from the cursor. It then points the hash's receiver at these views and
		 * subscribes it to the hash's bus when a service is held.
		 */
		public void bindView(View view, Context context, Cursor cursor) {
			Util.debug(TAG, "bindView");

			Util.debug(TAG,
					"b:"
							+ cursor.getString(cursor
									.getColumnIndex("hash_info")));

			TextView tName = (TextView) view
					.findViewById(R.id.item_torrent_name);
			tName.setTypeface(mTypefaceBC);

			TextView tState = (TextView) view
					.findViewById(R.id.item_torrent_state);
			tState.setTypeface(mTypefaceM);

			TextView tProgress = (TextView) view
					.findViewById(R.id.item_torrent_progress);
			tProgress.setTypeface(mTypefaceT);

			ProgressBar tProgressBar = (ProgressBar) view
					.findViewById(R.id.item_torrent_progressbar);

			TextView tUpSpeed = (TextView) view
					.findViewById(R.id.item_torrent_up_speed_value);
			tUpSpeed.setTypeface(mTypefaceM);

			TextView tDownSpeed = (TextView) view
					.findViewById(R.id.item_torrent_down_speed_value);
			tDownSpeed.setTypeface(mTypefaceM);

			TextView tUpSpeedTitle = (TextView) view
					.findViewById(R.id.item_torrent_up_speed_title);
			tUpSpeedTitle.setTypeface(mTypefaceM);

			TextView tDownSpeedTitle = (TextView) view
					.findViewById(R.id.item_torrent_down_speed_title);
			tDownSpeedTitle.setTypeface(mTypefaceM);

			TextView tETA = (TextView) view
					.findViewById(R.id.item_torrent_eta_value);
			tETA.setTypeface(mTypefaceM);

			TextView tETAtitle = (TextView) view
					.findViewById(R.id.item_torrent_eta_title);
			tETAtitle.setTypeface(mTypefaceM);

			TextView tStatus = (TextView) view
					.findViewById(R.id.item_torrent_status);
			tStatus.setTypeface(mTypefaceM);

			ImageView tMoreActions = (ImageView) view
					.findViewById(R.id.item_more_image);

			tName.setText(cursor.getString(cursor
					.getColumnIndex("name")));
			final String torrentName = cursor.getString(cursor
					.getColumnIndex("name"));

			final String tHash = cursor.getString(cursor
					.getColumnIndex("hash_info"));
			final int tCurrentState = cursor.getInt(cursor
					.getColumnIndex("state"));

			// Only stopped rows take their progress from the database; for other rows the receiver
			// fills it from status events. For example, a stored progress of 0.4567 becomes 45.67,
			// is truncated to 45 and shows as 45%.
			if (tCurrentState == TorrentInfo.STATE_STOPPED) {
				// Calculate and set progress value
				int progress = (int) (cursor.getFloat(cursor
						.getColumnIndex("progress")) * 100);
				tProgress.setText(progress + "%");
				tProgressBar.setProgress(progress);
			}

			// The state value indexes the torrent_state string array, so it must lie within that
			// array.
			tState.setText(getResources().getStringArray(R.array.torrent_state)[tCurrentState]
					.toUpperCase());

			// Populating the receiver map
			if (mReceiverMap.get(tHash) != null) {
				// Modify only if present
				mReceiverMap.get(tHash).settHash(tHash);
				// Rebinding replaces the stored views with this row's views, so status events
				// update the row currently on screen.
				mReceiverMap.get(tHash).settState(tCurrentState);
				mReceiverMap.get(tHash).setTxtDownSpeed(tDownSpeed);
				mReceiverMap.get(tHash).setTxtETA(tETA);
				mReceiverMap.get(tHash).setTxtETATitle(tETAtitle);
				mReceiverMap.get(tHash).setTxtUpTitle(tUpSpeedTitle);
				mReceiverMap.get(tHash).setTxtDownTitle(tDownSpeedTitle);
				mReceiverMap.get(tHash).setTxtProgress(tProgress);
				mReceiverMap.get(tHash).setPProgressBar(tProgressBar);
				mReceiverMap.get(tHash).setTxtStatus(tStatus);
				mReceiverMap.get(tHash).setTxtUpSpeed(tUpSpeed);
			} else {
				// Add to map if not there
				final TorrentItemBroadCastReceiver mReceiver = new TorrentItemBroadCastReceiver();

				/*
				 * Save the hash and the views so that status events from the
				 * service update the matching list item.
				 */
				mReceiver.settHash(tHash);
				mReceiver.settState(tCurrentState);
				mReceiver.setTxtDownSpeed(tDownSpeed);
				mReceiver.setTxtETA(tETA);
				mReceiver.setTxtETATitle(tETAtitle);
				mReceiver.setTxtUpTitle(tUpSpeedTitle);
				mReceiver.setTxtDownTitle(tDownSpeedTitle);
				mReceiver.setTxtProgress(tProgress);
				mReceiver.setPProgressBar(tProgressBar);
				mReceiver.setTxtStatus(tStatus);
				mReceiver.setTxtUpSpeed(tUpSpeed);

				mReceiverMap.put(tHash, mReceiver);
			}

			if (mDownloadService != null
					&& mReceiverMap.get(tHash).tEventBus != mDownloadService
							.getEventBus(tHash)) {
				// Register to the service's eventBus of this torrent if not
				// registered yet
				mReceiverMap.get(tHash).setEventBus(
						mDownloadService.getEventBus(tHash));
			}

			tState.setTag(tHash);

			// Offers the same menu and actions as the long-press bar, but opens from the row's
			// more icon or progress text. State, hash and name are captured when the row is bound,
			// so the groups shown follow that bound state until the row is bound again.
			final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

				MenuItem startItem, stopItem, deleteItem1, deleteItem2,
						recheckItem;

				// Called when the action mode is created; startActionMode() was
				// called
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					startItem = menu.add(ACTION_MODE_GROUP_STOPPED,
							ACTION_MODE_ITEM_START, 0,
							R.string.action_mode_item_start);
					startItem.setIcon(PrefUtils.getDrawableRes(getActivity(),
							"ic_actionmode_playback_play"));
					startItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
					deleteItem1 = menu.add(ACTION_MODE_GROUP_STOPPED,
							ACTION_MODE_ITEM_DELETE, 0,
							R.string.action_mode_item_delete);
					deleteItem1.setIcon(PrefUtils.getDrawableRes(getActivity(),
							"ic_actionmode_trash"));
					deleteItem1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					stopItem = menu.add(ACTION_MODE_GROUP_ACTIVE,
							ACTION_MODE_ITEM_STOP, 0,
							R.string.action_mode_item_stop);
					stopItem.setIcon(PrefUtils.getDrawableRes(getActivity(),
							"ic_actionmode_playback_stop"));
					stopItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

					SubMenu subMenu1 = menu.addSubMenu(ACTION_MODE_GROUP_ACTIVE, 0, 0,
							R.string.action_mode_item_more);
					subMenu1.setIcon(PrefUtils.getDrawableRes(getActivity(),
							"ic_actionmode_overflow"));

					deleteItem2 = subMenu1.add(0, ACTION_MODE_ITEM_DELETE, 0,
							R.string.action_mode_item_delete);
					deleteItem2.setIcon(PrefUtils.getDrawableRes(getActivity(),
							"ic_actionmode_trash"));
					deleteItem2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					recheckItem = subMenu1.add(0, ACTION_MODE_ITEM_FORCE_RECHECK, 0,
							R.string.action_mode_item_force_recheck);
					recheckItem.setIcon(PrefUtils.getDrawableRes(getActivity(),
							"ic_actionmode_reload"));
					recheckItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

					return true;
				}

				// Called each time the action mode is shown. Always called
				// after
				// onCreateActionMode, but
				// may be called multiple times if the mode is invalidated.
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					// Started torrents show the active group, stopped ones the
					// stopped group
					if (tCurrentState == TorrentInfo.STATE_ACTIVE) {
						menu.setGroupVisible(ACTION_MODE_GROUP_ACTIVE, true);
						menu.setGroupVisible(ACTION_MODE_GROUP_STOPPED, false);
					}
					if (tCurrentState == TorrentInfo.STATE_STOPPED) {
						menu.setGroupVisible(ACTION_MODE_GROUP_ACTIVE, false);
						menu.setGroupVisible(ACTION_MODE_GROUP_STOPPED, true);
					}

					return false; // Return false if nothing is done
				}

				// Called when the user selects a contextual menu item
				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					switch (item.getItemId()) {
					case ACTION_MODE_ITEM_START:
						// Was stopped
						if (TorrentInfo.getTorrentInfo(getActivity(), tHash)
								.getState() == TorrentInfo.STATE_STOPPED) {
							Util.debug(TAG, "was stopped");
							if (mDownloadService != null) {
								Util.debug(TAG, "mDownloadService != null");
								mDownloadService.startTorrent(tHash);
							} else {
								Util.debug(TAG, "mDownloadService != null _ else  ");
								// Start the torrent without the service instance
								torrentsDB = TorrentSQLHelper
										.getInstance(getActivity());
								SQLiteDatabase db = torrentsDB.getWritableDatabase();
								ContentValues values = new ContentValues();
								values.put("state", TorrentInfo.STATE_ACTIVE);
								db.update("torrents", values, "hash_info = ?",
										new String[] { tHash });

								// Start the service
								Thread mThread = new Thread() {
									public void run() {
										getActivity().startService(
												new Intent(getActivity(),
														DownloadService.class));
									}
								};
								mThread.start();

								// Take the service from the activity and
								// register the eventBus of each torrent
								mActivity = (TorrentListFragmentActivity) getActivity();
								mDownloadService = mActivity.getDownloadService();
								if (mDownloadService != null) {
									setReceiver();
								}

								// Notify the activity that the torrent was
								// started
								mTorrentListActivityListener.onStateChanged(TorrentInfo.STATE_ACTIVE,
										tHash);
							}
						}
						
						refreshCursor();
						mode.finish(); // Action picked, so close the CAB
						return true;

					case ACTION_MODE_ITEM_STOP:

						stopTorrent(tHash);
						refreshCursor();
						mode.finish(); // Action picked, so close the CAB
						return true;

					case ACTION_MODE_ITEM_DELETE:

						TorrentDeleteDialog newFragment = TorrentDeleteDialog
								.newInstance(torrentName, tHash);
						newFragment.show(getFragmentManager(),
								DIALOG_FRAGMENT_TAG);

						mode.finish(); // Action picked, so close the CAB
						return true;

					case ACTION_MODE_ITEM_FORCE_RECHECK:

						Util.debug(TAG,
								"POPUP_MENU_ITEM_FORCE_RECHECK click"
										+ mDownloadService);

						// With no service the torrent is in no session, and there is nothing to recheck.
						if (takeDownloadService() != null) {
							mDownloadService.forceRecheck(tHash);
						}
						mode.finish(); // Action picked, so close the CAB
						return true;

					default:
						return false;
					}
				}

				// Called when the user exits the action mode
				@Override
				public void onDestroyActionMode(ActionMode mode) {
				}
			};

			// The more icon and the progress text open the same bar. The new mode replaces
			// mActionMode, which onPause finishes.
			tMoreActions.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					mActionMode = getActivity().startActionMode(
							mActionModeCallback);
					mActionMode.setTitle(torrentName);
				}
			});

			tProgress.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					mActionMode = getActivity().startActionMode(
							mActionModeCallback);
					mActionMode.setTitle(torrentName);
				}
			});

		}

		/**
		 * Writes the current time in milliseconds into the given text view each time it runs.
		 */
		class ListItemTimeTask extends TimerTask {

			TextView t;

			public ListItemTimeTask(TextView t) {
				this.t = t;
			}

			@Override
			public void run() {
				t.setText("time = " + System.currentTimeMillis());
			}
		}
	}

	/**
	 * An EventBus subscriber for one torrent, not an Android BroadcastReceiver. EventBus calls
	 * onEvent with each StatusEvent posted on the bus, and the stored views are those of the row
	 * last bound for the hash.
	 */
	public class TorrentItemBroadCastReceiver {

		private EventBus tEventBus;
		private String tHash;
		private int tState;
		private ProgressBar pProgressBar;
		private TextView txtUpSpeed, txtDownSpeed, txtProgress, txtETA,
				txtStatus, txtETATitle, txtUpTitle, txtDownTitle;

		/**
		 * Remembers the bus, so unRegisterEventBus and the identity checks in setReceiver and
		 * bindView can compare against it.
		 */
		private void setEventBus(EventBus eventBus) {
			tEventBus = eventBus;
			tEventBus.register(this);
		}

		private void unRegisterEventBus() {
			// A receiver that was never given a bus is skipped here.
			if (tEventBus != null) {
				tEventBus.unregister(this);
			}
		}

		private void setTxtProgress(TextView v) {
			txtProgress = v;
		}

		private void setTxtETA(TextView v) {
			txtETA = v;
		}

		private void setTxtUpSpeed(TextView v) {
			txtUpSpeed = v;
		}

		private void setTxtDownSpeed(TextView v) {
			txtDownSpeed = v;
		}

		private void setTxtUpTitle(TextView v) {
			txtUpTitle = v;
		}

		private void setTxtDownTitle(TextView v) {
			txtDownTitle = v;
		}

		private void setTxtStatus(TextView v) {
			txtStatus = v;
		}

		private void setTxtETATitle(TextView v) {
			txtETATitle = v;
		}

		private void settHash(String s) {
			tHash = s;
		}

		private void settState(int i) {
			tState = i;
		}

		private void setPProgressBar(ProgressBar v) {
			pProgressBar = v;
		}

		/**
		 * Updates the row from a status snapshot: upload and download speeds, progress as a whole
		 * percent, and the status label indexed by status. For example, a progress of 0.999 gives
		 * 99, so the bar reaches 100 only at exactly 1.
		 */
		public void onEvent(StatusEvent event) {
			TorrentStatus receivedStatus = event.getTorrentStatus();
			// Update the views only while the fragment is attached
			if (!isDetached()) {
				Util.debug(TAG, "received " + tHash + this);
				txtUpSpeed.setText(Util.getSpeedString(receivedStatus.uploadRate));
				txtDownSpeed.setText(Util.getSpeedString(receivedStatus.downloadRate));
				int progress = (int) (receivedStatus.progress * 100);
				txtProgress.setText(progress + "%");
				pProgressBar.setProgress(progress);
				txtStatus.setText(txtStatus
						.getContext()
						.getResources()
						.getStringArray(R.array.torrent_status)[receivedStatus
						.getStatus()].toUpperCase());
				// Speeds and their titles show for downloading, metadata download, seeding and
				// finished, and ETA shows only while downloading. Every other status hides all six
				// views; INVISIBLE keeps their space, so the row layout does not shift.
				if (receivedStatus.getStatus() == TorrentStatus.STATUS_DOWNLOADING
						|| receivedStatus.getStatus() == TorrentStatus.STATUS_DOWNLOADING_METADATA
						|| receivedStatus.getStatus() == TorrentStatus.STATUS_SEEDING
						|| receivedStatus.getStatus() == TorrentStatus.STATUS_FINISHED) {
					txtUpTitle.setVisibility(View.VISIBLE);
					txtDownTitle.setVisibility(View.VISIBLE);
					txtUpSpeed.setVisibility(View.VISIBLE);
					txtDownSpeed.setVisibility(View.VISIBLE);
					// Enable ETA only when status is downloading
					if (receivedStatus.getStatus() == TorrentStatus.STATUS_DOWNLOADING) {
						txtETA.setVisibility(View.VISIBLE);
						txtETATitle.setVisibility(View.VISIBLE);
						txtETA.setText(event.getETA());
					} else {
						txtETA.setVisibility(View.INVISIBLE);
						txtETATitle.setVisibility(View.INVISIBLE);
					}
				} else {
					txtETA.setVisibility(View.INVISIBLE);
					txtETATitle.setVisibility(View.INVISIBLE);
					txtUpTitle.setVisibility(View.INVISIBLE);
					txtDownTitle.setVisibility(View.INVISIBLE);
					txtUpSpeed.setVisibility(View.INVISIBLE);
					txtDownSpeed.setVisibility(View.INVISIBLE);
				}
				// A changed status reloads the list, since the tab filters depend on status and
				// progress.
				if (event.getNewStatus()) {
					refreshCursor();
				}
			}
		}

	}

	/**
	 * Static, so the framework can recreate it without an enclosing fragment. Everything it needs
	 * travels in its arguments bundle, and the target list is looked up again when a button is
	 * pressed.
	 */
	public static class TorrentDeleteDialog extends DialogFragment {

		private static final String KEY_D_TITLE = "title_key";
		private static final String KEY_D_HASH = "hash_key";
		TorrentListFragment mFragment;
		DownloadService dialogDownloadService;

		public static TorrentDeleteDialog newInstance(String title, String hash) {
			TorrentDeleteDialog frag = new TorrentDeleteDialog();
			Bundle args = new Bundle();
			args.putString(KEY_D_TITLE, title);
			args.putString(KEY_D_HASH, hash);
			frag.setArguments(args);
			return frag;
		}

		/**
		 * deleteMode is 0 from Delete and 1 from the delete-with-files button, and is passed on
		 * unchanged. The target list is the fragment for the selected action bar tab: 0 all, 1
		 * completed, 2 downloading.
		 */
		private void DeleteFromDialog(String hash, int deleteMode) {
			// The target list is found by the selected tab. It must be one of the three tags,
			// because mFragment is used below without a check.
			switch (getActivity().getActionBar().getSelectedTab().getPosition()) {
			case TorrentListFragmentActivity.TAB_ALL:
				mFragment = (TorrentListFragment) getActivity()
						.getFragmentManager().findFragmentByTag(
								FRAGMENT_TAG_ALL);

				break;
			case TorrentListFragmentActivity.TAB_COMPLETED:
				mFragment = (TorrentListFragment) getActivity()
						.getFragmentManager().findFragmentByTag(
								FRAGMENT_TAG_COMPLETED);
				break;
			case TorrentListFragmentActivity.TAB_DOWNLOADING:
				mFragment = (TorrentListFragment) getActivity()
						.getFragmentManager().findFragmentByTag(
								FRAGMENT_TAG_DOWNLOADING);
				break;
			default:
				break;
			}

			// The list fragment's own service reference decides the path. With a service, the
			// torrent is removed through it, and the service is stopped with both references
			// cleared once no active torrent remains. Without one, the rows are removed from the
			// database directly.
			dialogDownloadService = mFragment.mDownloadService;
			if (dialogDownloadService != null) {

				dialogDownloadService.removeTorrent(hash, deleteMode);
				if (TorrentSQLHelper.getActiveTorrentCount(getActivity()) == 0) {
					dialogDownloadService.stopSelf();
					mFragment.mDownloadService = null;
					dialogDownloadService = null;
				}
			} else {
				Util.debug(TAG, "dialogDownloadService+ service not running ");
				DownloadService.removeTorrentFromDB(hash, deleteMode,
						getActivity());
			}
			// The tab's list is reloaded on either path, so the deleted row leaves the list.
			mFragment.refreshCursor();

		}

		/**
		 * Builds a themed alert titled with the torrent name and offering three buttons. Delete
		 * removes the torrent only, the neutral button also deletes its files, and Cancel leaves
		 * everything as it is.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			String title = getArguments().getString(KEY_D_TITLE);
			final String hash = getArguments().getString(KEY_D_HASH);

			// Dialog layout taken from the current theme
			LinearLayout mDialogView = (LinearLayout) getActivity()
					.getLayoutInflater().inflate(
							PrefUtils.getThemeLayout(getActivity(),
									"alert_dialog_holo"), null);
			TextView mTitle = (TextView) mDialogView
					.findViewById(R.id.alertTitle);
			TextView mMessage = (TextView) mDialogView
					.findViewById(R.id.message);
			ImageView mIcon = (ImageView) mDialogView
					.findViewById(R.id.icon);
			mTitle.setText(title);
			mMessage.setText(R.string.dialog_delete_question);
			mIcon.setImageDrawable(getResources().getDrawable(
					PrefUtils.getDrawableRes(getActivity(), "ic_action_trash")));

			return new AlertDialog.Builder(getActivity(),
					PrefUtils.getDialogTheme(getActivity()))
					.setView(mDialogView)
					.setPositiveButton(R.string.dialog_btn_delete,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									DeleteFromDialog(hash, DownloadService.DELETE_TORRENT_ONLY);
								}
							})
					.setNeutralButton(R.string.dialog_btn_delete_files,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									DeleteFromDialog(hash, DownloadService.DELETE_WITH_FILES);
								}
							})
					.setNegativeButton(R.string.dialog_btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Do nothing
								}
							}).create();
		}
	}

}
