/*
 * Details screen for one torrent, chosen by the hash extra of the intent that launches it. It
 * hosts a pager fragment and binds to DownloadService, without creating it, when the torrent is
 * not stopped and again on resume while any torrent is active. Action-bar commands (start, pause,
 * stop, delete, recheck, share) go to the bound service, or with no service straight to the
 * torrents table. After each state change it notifies the pager, status and list fragments and
 * recomputes which menu items show. For torrents from a .torrent file, a background task polls the
 * service for per-file progress every two seconds, writes changes to file_list and broadcasts a
 * refresh intent.
 */
package com.valvivan.bittorrent;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.valvivan.bittorrent.libtorrent.LibTorrent;

import java.util.Arrays;

/**
 * Implements OnFilePriorityChanged so the files fragment can pass priority strings up, and the
 * activity forwards them to the service.
 */
public class TorrentDetailsActivity extends FragmentActivity implements
		TorrentDetailsFilesFragment.OnFilePriorityChanged {

	private static final String TAG = "TorrentDetailsActivity";
	/**
	 * Main binding: on connect it gives the pager fragment this hash's event bus from the service
	 * and starts progress polling for .torrent files.
	 */
	private ServiceConnection mConnection;
	private ServiceConnection mConnectionAdd;
	/**
	 * Null while no service is bound; most menu actions check it to choose between calling the
	 * service and writing the database directly.
	 */
	private DownloadService mDownloadService;
	/**
	 * Cached torrent state, refreshed after Start, Pause and Stop and read by
	 * FileProgressLoaderTask on its background thread.
	 */
	private int mCurrentState;
	/**
	 * These ids are case labels in onOptionsItemSelected next to TorrentDetailsFilesFragment's
	 * select ids, so all of them must be distinct.
	 */
	private static final int MENU_ITEM_START = Menu.FIRST + 9;
	private static final int MENU_ITEM_PAUSE = Menu.FIRST + 10;
	private static final int MENU_ITEM_STOP = Menu.FIRST + 11;
	private static final int MENU_ITEM_DELETE = Menu.FIRST + 12;
	private static final int SUBMENU_ITEM = Menu.FIRST + 13;
	private static final int MENU_ITEM_DELETE_WITH_FILES = Menu.FIRST + 14;
	private static final int MENU_ITEM_FORCE_RECHECK = Menu.FIRST + 15;
	private static final int MENU_ITEM_SHARE_AS_MAGNET = Menu.FIRST + 16;
	/**
	 * Kept so setActionBarItemVisibility can toggle them; they stay null until onCreateOptionsMenu
	 * runs.
	 */
	MenuItem itemDelete;
	MenuItem itemDeleteFiles;
	MenuItem itemPause;
	MenuItem itemStart;
	MenuItem itemStop;
	MenuItem itemForce;
	MenuItem itemShareAsMagnet;
	/**
	 * Only smallestScreenWidthDp is used: under 600dp the status and general fragments are looked
	 * up among the pager fragment's children, otherwise in the activity's own fragment manager.
	 */
	Configuration mConfig;
	TorrentDetailsFilesFragment.OnFilePriorityChanged mOnFilePriorityChangedGeneralFragmentListener;
	TorrentInfo.OnTorrentStateChanged mStateChangeListenerListFragment;
	OnTorrentStateChanged mStateChangeListenerPagerFragment;
	OnTorrentStateChanged mStateChangeListenerFragment;
	TorrentDetailsPagerFragment.OnTorrentStatusReceived mStatusListenerFragment;
	/**
	 * Parsed .torrent metadata, loaded only for TYPE_TORRENT; it builds the magnet link and
	 * decides whether sharing is offered.
	 */
	private TorrentFile mTorrentFileDetails;
	String mHash;
	private final LibTorrent mLibTorrent = new LibTorrent();

	/**
	 * Current polling task, or null if none was started; a new one is created each time, because
	 * an AsyncTask can be executed only once.
	 */
	private FileProgressLoaderTask fileProgressTask;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.v(TAG, "onCreate");
		// an IllegalStateException from super.onCreate is only logged
		try {
			super.onCreate(savedInstanceState);
		} catch (java.lang.IllegalStateException e) {
			Log.v(TAG, "IllegalStateException");
		}

		// Called before setContentView so the layout is inflated with the chosen theme.
		setTheme(PrefUtils.getTheme(this));

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras with a hash; with no extras this line throws.
		String hash = extras.getString("hash");

		setContentView(R.layout.torrent_details_container);
		mConfig = getResources().getConfiguration();

		// Only on a fresh start: after recreation the fragment manager restores the pager fragment
		// itself, and adding it again would duplicate it.
		if (savedInstanceState == null) {

			TorrentDetailsPagerFragment detailsPagerFragment = new TorrentDetailsPagerFragment();
			Bundle args = new Bundle();
			args.putString("hash", hash);
			detailsPagerFragment.setArguments(args);

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// Every later findFragmentByTag lookup depends on this tag string matching exactly.
			fragmentTransaction.add(R.id.torrent_details_layout_container, detailsPagerFragment,
					"TorrentDetailsPagerFragment");
			fragmentTransaction.commit();
		}

		mHash = getIntent().getExtras().getString("hash");

		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				Util.debug(TAG, "service connected+");
				// The cast works only for an in-process service whose binder is a
				// DownloadService.LocalBinder.
				mDownloadService = ((DownloadService.LocalBinder) service).getService();
				// Expects the pager fragment to be attached already; on a fresh start it was
				// committed in onCreate before any bind.
				TorrentDetailsPagerFragment mPagerFragment = ((TorrentDetailsPagerFragment) getSupportFragmentManager()
						.findFragmentByTag("TorrentDetailsPagerFragment"));
				mPagerFragment.setEventBus(mDownloadService.getEventBus(mHash));

				// Each connection creates a fresh task, since onStop cancels the previous one and
				// a task cannot be executed twice.
				TorrentInfo mTI = TorrentInfo.getTorrentInfo(TorrentDetailsActivity.this, mHash);
				// type 0: torrent file
				if (mTI.getType() == TorrentInfo.TYPE_TORRENT)
					fileProgressTask = new FileProgressLoaderTask();

				if ((mTI.getType() == TorrentInfo.TYPE_TORRENT))
					fileProgressTask.execute(mHash, "", "");
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// cancel(false) does not interrupt the thread; the loop notices isCancelled on its
				// next cycle, up to two seconds later.
				if (fileProgressTask != null)
					fileProgressTask.cancel(false);
				mDownloadService = null;

			}
		};
		mConnectionAdd = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				mDownloadService = ((DownloadService.LocalBinder) service).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				mDownloadService = null;
			}
		};

		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		TorrentInfo torrentInfo = TorrentInfo.getTorrentInfo(this, mHash);
		getActionBar().setSubtitle(torrentInfo.getName());

		// state 1: stopped
		if (torrentInfo.getState() != TorrentInfo.STATE_STOPPED) {
			// bind to the service if it is already running
			bindService(new Intent(getApplicationContext(), DownloadService.class), mConnection, 0);
		}

		// Either lookup may return null when no fragment with that tag is attached; the Start and
		// Stop handlers check the list listener before using it.
		mStateChangeListenerListFragment = (TorrentInfo.OnTorrentStateChanged) getSupportFragmentManager()
				.findFragmentByTag("TorrentListFragment");
		mOnFilePriorityChangedGeneralFragmentListener = (TorrentDetailsFilesFragment.OnFilePriorityChanged) getSupportFragmentManager()
				.findFragmentByTag("TorrentDetailsGeneralFragment");

		Util.debug(TAG,
				"+mStateChangeListenerListFragment+"
						+ getSupportFragmentManager().findFragmentByTag("TorrentListFragment"));
		// Same state as torrentInfo.getState() above, read again from the database.
		mCurrentState = TorrentInfo.getTorrentInfo(this, mHash).getState();
		// Parsed on the main thread; for magnets the field stays null, which hides the share item
		// unless a URI is stored.
		if (torrentInfo.getType() == TorrentInfo.TYPE_TORRENT)
			mTorrentFileDetails = mLibTorrent.GetTorrentDetails(Util.getTorrentFileInternalPath(mHash, this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		Util.debug(TAG, "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// unbindService throws IllegalArgumentException when mConnection is not bound, for example
		// when a stopped torrent was opened with no torrent active.
		try {
			Util.debug(TAG, "oS before" + mConnection);
			unbindService(mConnection);
			if (fileProgressTask != null)
				fileProgressTask.cancel(false);
			mDownloadService = null;
			Util.debug(TAG, "oS after");
		} catch (RuntimeException e) {
			Util.debug(TAG, "unbind RuntimeException");
		}
	}

	@Override
	protected void onResume() {
		// onStop always unbinds, so coming back rebinds here; flags 0 only joins a service that is
		// already running and never starts one.
		super.onResume();
		Util.debug(TAG, "_onResume");
		// bind to the service while there are active torrents
		if (TorrentSQLHelper.getActiveTorrentCount(this) > 0)
			bindService(new Intent(getApplicationContext(), DownloadService.class), mConnection, 0);
		Util.debug(TAG, "_onResume end");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Every item is created up front and then shown or hidden by state, so one menu serves all
		// three torrent states.
		itemStart = menu.add(0, MENU_ITEM_START, 0, R.string.bar_start);
		itemStart.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		itemStart.setIcon(PrefUtils.getDrawableRes(this, "ic_action_playback_play"));
		itemPause = menu.add(0, MENU_ITEM_PAUSE, 0, R.string.bar_pause);
		itemPause.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		itemStop = menu.add(0, MENU_ITEM_STOP, 0, R.string.bar_stop);
		itemStop.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		itemStop.setIcon(PrefUtils.getDrawableRes(this, "ic_action_playback_stop"));
		SubMenu subMenu1 = menu.addSubMenu(0, SUBMENU_ITEM, 0, "More");
		subMenu1.setIcon(PrefUtils.getDrawableRes(this, "ic_action_overflow"));
		itemDelete = subMenu1.add(0, MENU_ITEM_DELETE, 0, R.string.bar_delete);
		itemDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		itemDelete.setIcon(PrefUtils.getDrawableRes(this, "ic_action_trash"));
		itemDeleteFiles = subMenu1.add(0, MENU_ITEM_DELETE_WITH_FILES, 0, R.string.bar_delete_with_files);
		itemDeleteFiles.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		itemDeleteFiles.setIcon(null);
		itemForce = subMenu1.add(0, MENU_ITEM_FORCE_RECHECK, 0, R.string.bar_force);
		itemForce.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		itemForce.setIcon(PrefUtils.getDrawableRes(this, "ic_action_reload"));
		itemShareAsMagnet = subMenu1.add(0, MENU_ITEM_SHARE_AS_MAGNET, 0, R.string.bar_share_as_magnet);
		itemShareAsMagnet.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		itemShareAsMagnet.setIcon(PrefUtils.getDrawableRes(this, "ic_action_share"));
		// Makes the More entry itself always show in the action bar, like the items inside it.
		MenuItem subMenu1Item = subMenu1.getItem();
		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Must come after every item is assigned, because it dereferences each of them.
		setActionBarItemVisibility();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// states: 0 downloading, 1 stopped, 2 paused
		switch (item.getItemId()) {
		case MENU_ITEM_START:
			// The state is read again for the next check instead of being reused, so that check
			// sees the row as it stands after resumeTorrent.
			if (TorrentInfo.getTorrentInfo(this, mHash).getState() == TorrentInfo.STATE_PAUSED && mDownloadService != null) {
				Util.debug(TAG, "was paused");
				mDownloadService.resumeTorrent(mHash);
			}
			// a paused row with no service running (the list's Stop all ends it) starts as a stopped one
			if (TorrentInfo.getTorrentInfo(this, mHash).getState() != TorrentInfo.STATE_ACTIVE) {
				Util.debug(TAG, "was stopped");
				// A bound service starts the torrent itself; otherwise the row is set active
				// before startService runs, so it already reads active when the service starts.
				if (mDownloadService != null)
					mDownloadService.startTorrent(mHash);
				else {

					TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(this);
					SQLiteDatabase db = torrentsDB.getWritableDatabase();
					ContentValues values = new ContentValues();
					values.put("state", TorrentInfo.STATE_ACTIVE);

					db.update("torrents", values, "hash_info = ?", new String[] { mHash });
					// startService runs on its own thread; the flags-0 bind below attaches once
					// the service is up, and onServiceConnected then starts polling.
					Thread mThread = new Thread() {
						@Override
						public void run() {
							startService(new Intent(TorrentDetailsActivity.this, DownloadService.class));
						}
					};

					mThread.start();
					bindService(new Intent(getApplicationContext(), DownloadService.class), mConnection, 0);

				}
			}

			// Listeners are looked up again on each click, because the fragments may have been
			// recreated since onCreate.
			mStateChangeListenerPagerFragment = (OnTorrentStateChanged) getSupportFragmentManager().findFragmentByTag(
					"TorrentDetailsPagerFragment");
			if (mStateChangeListenerPagerFragment != null) {
				mStateChangeListenerPagerFragment.onStateChanged(TorrentInfo.STATE_ACTIVE);

				// Under 600dp the status fragment is searched among the pager fragment's children,
				// otherwise in the activity's own manager.
				if (mConfig.smallestScreenWidthDp < 600) {
					mStateChangeListenerFragment = (OnTorrentStateChanged) getSupportFragmentManager()
							.findFragmentByTag("TorrentDetailsPagerFragment").getChildFragmentManager()
							.findFragmentByTag("TorrentDetailsStatusFragment");
				} else {
					mStateChangeListenerFragment = (OnTorrentStateChanged) getSupportFragmentManager()
							.findFragmentByTag("TorrentDetailsStatusFragment");
				}
				if (mStateChangeListenerFragment != null) {
					{
						mStateChangeListenerFragment.onStateChanged(TorrentInfo.STATE_ACTIVE);

					}
				}
			}
			if (mStateChangeListenerListFragment != null) {
				mStateChangeListenerListFragment.onStateChanged(TorrentInfo.STATE_ACTIVE, mHash);
			}
			// Reads the state from the database itself, so it does not depend on mCurrentState
			// being updated first.
			setActionBarItemVisibility();
			// Refreshed so that a polling task started next passes its stopped-state check.
			mCurrentState = TorrentInfo.getTorrentInfo(this, mHash).getState();
			// The polling task ended at Stop, or at once for a torrent opened stopped, so a new one
			// starts here; without a bound service, onServiceConnected starts it.
			if (mDownloadService != null && TorrentInfo.getTorrentInfo(this, mHash).getType() == TorrentInfo.TYPE_TORRENT
					&& (fileProgressTask == null || fileProgressTask.isCancelled() || fileProgressTask.getStatus() == AsyncTask.Status.FINISHED)) {
				fileProgressTask = new FileProgressLoaderTask();
				fileProgressTask.execute(mHash, "", "");
			}
			break;
		case MENU_ITEM_PAUSE:
			mDownloadService.pauseTorrent(mHash);
			mStateChangeListenerFragment = (OnTorrentStateChanged) getSupportFragmentManager().findFragmentByTag(
					"TorrentDetailsStatusFragment");

			mStateChangeListenerFragment.onStateChanged(TorrentInfo.STATE_PAUSED);
			setActionBarItemVisibility();
			mCurrentState = TorrentInfo.getTorrentInfo(this, mHash).getState();
			break;
		case MENU_ITEM_STOP:
			Util.debug(TAG,
					"+mStateChangeListenerListFragment+"
							+ getSupportFragmentManager().findFragmentByTag("TorrentListFragment"));
			Util.debug(TAG, "++mDownloadService=" + mDownloadService);
			// Polling is asked to stop first; because cancel(false) does not interrupt, the loop
			// may still run one more cycle.
			if (fileProgressTask != null)
				fileProgressTask.cancel(false);
			if (mDownloadService != null)
				mDownloadService.stopTorrent(mHash);
			else {
				// With no service the torrent is in no session, so only its row is marked stopped,
				// as stopTorrent does.
				TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(this);
				SQLiteDatabase db = torrentsDB.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("state", TorrentInfo.STATE_STOPPED);
				db.update("torrents", values, "hash_info = ?", new String[] { mHash });
			}

			mStateChangeListenerPagerFragment = (OnTorrentStateChanged) getSupportFragmentManager().findFragmentByTag(
					"TorrentDetailsPagerFragment");
			if (mStateChangeListenerPagerFragment != null) {
				mStateChangeListenerPagerFragment.onStateChanged(TorrentInfo.STATE_STOPPED);

				if (mConfig.smallestScreenWidthDp < 600) {
					mStateChangeListenerFragment = (OnTorrentStateChanged) getSupportFragmentManager()
							.findFragmentByTag("TorrentDetailsPagerFragment").getChildFragmentManager()
							.findFragmentByTag("TorrentDetailsStatusFragment");
				} else {
					mStateChangeListenerFragment = (OnTorrentStateChanged) getSupportFragmentManager()
							.findFragmentByTag("TorrentDetailsStatusFragment");
				}
				if (mStateChangeListenerFragment != null) {
					{
						mStateChangeListenerFragment.onStateChanged(TorrentInfo.STATE_STOPPED);

					}
				}
			}
			if (mStateChangeListenerListFragment != null) {
				mStateChangeListenerListFragment.onStateChanged(TorrentInfo.STATE_STOPPED, mHash);
			}
			setActionBarItemVisibility();
			mCurrentState = TorrentInfo.getTorrentInfo(this, mHash).getState();
			// The active count is taken after this torrent's row has changed; when no torrent is
			// left active, the service is told to stop itself.
			if (TorrentSQLHelper.getActiveTorrentCount(this) == 0 && mDownloadService != null) {
				Util.debug(TAG, "stopSelf after delete");
				mDownloadService.stopSelf();
			}
			break;
		case MENU_ITEM_DELETE:
			// A bound service removes the torrent through removeTorrent; without one, the static
			// removeTorrentFromDB gets the same mode.
			if (mDownloadService != null) {
				if (fileProgressTask != null)
					fileProgressTask.cancel(false);
				mDownloadService.removeTorrent(mHash, DownloadService.DELETE_TORRENT_ONLY);
				if (TorrentSQLHelper.getActiveTorrentCount(this) == 0) {
					Util.debug(TAG, "stopSelf after delete");
					mDownloadService.stopSelf();
				}
			} else
				DownloadService.removeTorrentFromDB(mHash, DownloadService.DELETE_TORRENT_ONLY, this);

			// CLEAR_TOP returns to the list activity already in the task and finishes this screen,
			// whose torrent no longer exists.
			Intent i = new Intent(this, TorrentListFragmentActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		case MENU_ITEM_DELETE_WITH_FILES:
			// Same flow as Delete, with DELETE_WITH_FILES passed as the mode.
			if (mDownloadService != null) {
				if (fileProgressTask != null)
					fileProgressTask.cancel(false);
				mDownloadService.removeTorrent(mHash, DownloadService.DELETE_WITH_FILES);
				if (TorrentSQLHelper.getActiveTorrentCount(this) == 0) {
					Util.debug(TAG, "stopSelf after delete");
					mDownloadService.stopSelf();
				}
			} else
				DownloadService.removeTorrentFromDB(mHash, DownloadService.DELETE_WITH_FILES, this);

			Intent intent = new Intent(this, TorrentListFragmentActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case MENU_ITEM_FORCE_RECHECK:
			// Recheck needs a bound service; without one the click does nothing.
			if (mDownloadService != null)
				mDownloadService.forceRecheck(mHash);
			break;
		case MENU_ITEM_SHARE_AS_MAGNET:
			TorrentInfo mTorrentInfo = TorrentInfo.getTorrentInfo(this, mHash);

			// type 0: torrent file
			if (mTorrentInfo.getType() == TorrentInfo.TYPE_TORRENT) {
				// Built from the parsed .torrent metadata; when the link is null nothing is
				// shared.
				Uri magnet = MagnetLink.createLink(mTorrentFileDetails);
				if (magnet != null) {
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, mTorrentFileDetails.getTorrentName());
					shareIntent.putExtra(Intent.EXTRA_TEXT, magnet.toString());
					startActivity(Intent.createChooser(shareIntent, getString(R.string.sharing_share_via)));
				}
			}
			// type 1: magnet link
			if (mTorrentInfo.getType() == TorrentInfo.TYPE_MAGNET) {

				// A magnet torrent shares its stored URI unchanged, with the torrent name as
				// subject.
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, mTorrentInfo.getName());
				shareIntent.putExtra(Intent.EXTRA_TEXT, mTorrentInfo.getUri());
				startActivity(Intent.createChooser(shareIntent, getString(R.string.sharing_share_via)));
			}

			break;
		case android.R.id.home:
			// app icon in action bar clicked; goto parent activity.
			Intent homeIntent = new Intent(this, TorrentListFragmentActivity.class);
			// CLEAR_TOP with NEW_TASK brings back the existing list activity instead of stacking a
			// new one above this screen.
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(homeIntent);
			break;
		// The files fragment's select-all and select-none items arrive in this switch, and both go
		// through selectAll.
		case TorrentDetailsFilesFragment.ITEM_SELECT_ALL:
			selectAll(true);

			break;
		case TorrentDetailsFilesFragment.ITEM_SELECT_NONE:
			selectAll(false);
			break;
		}
		// Returning true even for unmatched ids means no fragment's onOptionsItemSelected is
		// called after this one.
		return true;
	}

	/**
	 * Reads the state fresh from the database; a value outside the three cases leaves start,
	 * pause, stop and recheck unchanged.
	 */
	private void setActionBarItemVisibility() {
		int mState = TorrentInfo.getTorrentInfo(this, mHash).getState();
		switch (mState) {
		case TorrentInfo.STATE_ACTIVE: // downloading

			itemStart.setVisible(false);
			itemPause.setVisible(false);
			itemStop.setVisible(true);
			itemForce.setVisible(true);
			break;
		case TorrentInfo.STATE_PAUSED: // paused

			itemStart.setVisible(true);
			itemPause.setVisible(false);
			itemStop.setVisible(true);
			itemForce.setVisible(true);
			break;
		case TorrentInfo.STATE_STOPPED: // stopped

			itemStart.setVisible(true);
			itemPause.setVisible(false);
			itemStop.setVisible(false);
			itemForce.setVisible(false);
			break;
		}

		TorrentInfo torrentInfo = TorrentInfo.getTorrentInfo(this, mHash);

		// For a .torrent file, share shows only if the metadata parsed and lists at least one
		// tracker; a file with zero trackers hides it.
		if (torrentInfo.getType() == TorrentInfo.TYPE_TORRENT) {

			if (mTorrentFileDetails != null) {
				if (mTorrentFileDetails.getTrackers().length > 0)
					itemShareAsMagnet.setVisible(true);
				else
					itemShareAsMagnet.setVisible(false);
			} else
				itemShareAsMagnet.setVisible(false);
		} else {
			// For a magnet, share shows whenever a URI is stored.
			if (torrentInfo.getUri() != null)
				itemShareAsMagnet.setVisible(true);
			else
				itemShareAsMagnet.setVisible(false);
		}

	}

	/**
	 * Priorities reach the session only through the bound service; with none bound, the string is
	 * not applied here.
	 */
	@Override
	public void onFilePriorityChanged(String priorityString) {
		Util.debug(TAG, "onFilePriorityChanged");
		boolean applied;
		if (mDownloadService != null) {
			applied = mDownloadService.setTorrentPriorities(mHash, priorityString);
			Util.debug(TAG, "onFilePriorityChanged " + applied);
		}
	}

	/**
	 * Sets every file's priority through setAllFilePriorities(all), sends the resulting string to
	 * the service and then to the general fragment, and finally broadcasts a refresh.
	 */
	private void selectAll(boolean all) {
		TorrentInfo mTI = TorrentInfo.getTorrentInfo(this, mHash);
		mTI.setAllFilePriorities(all);
		String mPriorityString = mTI.getFilePriorityString();

		onFilePriorityChanged(mPriorityString);

		if (mConfig.smallestScreenWidthDp < 600) {
			mOnFilePriorityChangedGeneralFragmentListener = (TorrentDetailsFilesFragment.OnFilePriorityChanged) getSupportFragmentManager()
					.findFragmentByTag("TorrentDetailsPagerFragment").getChildFragmentManager()
					.findFragmentByTag("TorrentDetailsGeneralFragment");
		} else {
			mOnFilePriorityChangedGeneralFragmentListener = (TorrentDetailsFilesFragment.OnFilePriorityChanged) getSupportFragmentManager()
					.findFragmentByTag("TorrentDetailsGeneralFragment");
		}

		if (mOnFilePriorityChangedGeneralFragmentListener != null)
			mOnFilePriorityChangedGeneralFragmentListener.onFilePriorityChanged(mPriorityString);

		// Same action string as the progress task's broadcast; the trailing dot is part of the
		// action and must match a receiver's filter exactly.
		Intent refreshIntent = new Intent("com.valvivan.bittorrent.complete.");
		refreshIntent.putExtra("hash", mHash);
		// Fires the intent
		LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(refreshIntent);
	}

	/**
	 * One-argument state callback for the pager and status fragments; the list fragment uses
	 * TorrentInfo.OnTorrentStateChanged, which also takes the hash.
	 */
	public interface OnTorrentStateChanged {
		public void onStateChanged(int state);
	}

	// Periodic update task for file progress
	private class FileProgressLoaderTask extends AsyncTask<String, String, String> {

		/**
		 * Loops until cancelled, comparing the service's per-file progress array with the previous
		 * reading every two seconds and writing only the entries that changed.
		 */
		@Override
		protected String doInBackground(String... params) {

			// Read once: onStop and onServiceDisconnected null the field on the main thread while
			// this loop runs on its own.
			DownloadService service = mDownloadService;
			// If no service is bound when the task starts, it ends at once; another one comes only
			// from Start or a new connection.
			if (service != null) {
				// state 1: stopped
				if (mCurrentState == TorrentInfo.STATE_STOPPED)
					return null;
				TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(getApplicationContext());
				SQLiteDatabase db = torrentsDB.getWritableDatabase();
				// The first reading is only a baseline, so progress already present when the task
				// starts is not written until it changes.
				long[] oldFileProgress = service.getFilesProgress(mHash);
				long[] fileProgress;

				while (!this.isCancelled()) {
					Util.debug(TAG, "while.......");
					fileProgress = service.getFilesProgress(mHash);

					// Arrays.equals also counts a change in length as different; the loop below
					// indexes the old array by the new array's indexes, so both need one entry per
					// file.
					if (!Arrays.equals(fileProgress, oldFileProgress)) {
						Util.debug(TAG, "NEW PROGRESS");
						// save to db new progress data

						for (int i = 0; i < fileProgress.length; i++) {

							// For example, old {100, 500} and new {100, 800}: only file_index 1 is
							// updated, to 800.
							if (fileProgress[i] != oldFileProgress[i]) {
								ContentValues values = new ContentValues();
								values.put("file_progress", fileProgress[i]);
								// file_index comes from the int loop counter, while the hash is
								// bound through the ? argument.
								String where = "hash_info = ? AND file_index = " + i;
								int rowsUpdated = db.update("file_list", values, where, new String[] { mHash });

								Util.debug(TAG, "updated....." + rowsUpdated);

							}
						}

						// we need to renew progress view
						Util.debug(TAG, "will publish progress......");
						// Even with no values, publishProgress makes onProgressUpdate run on the
						// main thread, and that sends the refresh broadcast.
						publishProgress();
						// The new array becomes the baseline only after its changed rows are
						// written.
						oldFileProgress = fileProgress;
					} else
						Util.debug(TAG, "Progress the same");

					try {
						// This sleep sets both the polling rate and the longest delay before a
						// cancel is noticed.
						Thread.sleep(2000);

					} catch (Exception e) {
						e.printStackTrace();

					}

				}

			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... messages) {

			Util.debug(TAG, "onProgressUpdate sending Intent");
			// Runs on the main thread once per detected change; the hash extra tells receivers
			// which torrent changed.
			Intent refreshIntent = new Intent("com.valvivan.bittorrent.complete.");
			refreshIntent.putExtra("hash", mHash);
			// Fires the intent
			LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(refreshIntent);
		}
	}
}
