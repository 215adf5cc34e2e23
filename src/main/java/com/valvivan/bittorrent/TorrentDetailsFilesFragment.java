/*
 * Shows the files of one torrent, chosen by the "hash" argument, in a list fed by a cursor loader
 * that reads the file_list table sorted by file name. Each row shows the file name with its first
 * path segment cut off, plus the size. For regular torrents a row also shows download progress and
 * a checkbox whose state comes from the cached priority array. Toggling the checkbox updates
 * TorrentInfo and sends the new priority string to the host activity and, when it can be found, to
 * the general-details fragment. Tapping a row opens the file in a viewer chosen by its extension.
 * A local "complete" broadcast for the same hash reloads the torrent info and restarts the loader,
 * and the fragment adds a Select submenu that menuChange takes away again.
 */
package com.valvivan.bittorrent;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.valvivan.bittorrent.libtorrent.LibTorrent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TorrentDetailsFilesFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AddTorrentMenuChange {

	private static final String TAG = "TorrentDetailsFilesFragment";
	public static final String FRAGMENT_TAG = "TorrentDetailsFilesFragment";

	public interface OnFilePriorityChanged {
		public void onFilePriorityChanged(String priorityString);
	}

	/**
	 * The host activity, cast in onCreateView; if the activity does not implement
	 * OnFilePriorityChanged, that cast throws ClassCastException.
	 */
	OnFilePriorityChanged mOnFilePriorityChangedListener;
	/**
	 * Null when no fragment with the looked-up tag exists; the cursor adapter's checkbox handler
	 * looks it up again on every click.
	 */
	OnFilePriorityChanged mOnFilePriorityChangedGeneralFragmentListener;

	private String mHash;
	/**
	 * Priorities indexed by file_index, where 1 means selected. It is refreshed after each
	 * checkbox click and on a completion broadcast.
	 */
	private byte[] mFilePriorities;
	Configuration mConfig;

	/**
	 * Static, so all instances share it; rows read it, and it is set in onCreateView before the
	 * adapter is created.
	 */
	private static Typeface mTypefaceC;

	private TorrentInfo mTorrentInfo;

	ArrayList<FileListItem> mFileItemList;

	private final LibTorrent mLibTorrent = new LibTorrent();

	private TorrentSQLHelper db = null;
	private SQLiteCursorLoader loader = null;
	private TorrentFileListCursorAdapter adapter = null;
	private TorrentCompleteReceiver completeReceiver = new TorrentCompleteReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Precondition: the fragment must be created with arguments that hold a "hash" string,
		// which keys both TorrentInfo and the SQL query.
		mHash = getArguments().getString("hash");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Util.debug(TAG, "onCreateView");

		mConfig = getResources().getConfiguration();
		View v = inflater.inflate(R.layout.fragment_torrent_details_files,
				container, false);

		// Get the views
		ListView fileListView = (ListView) v.findViewById(R.id.file_list);

		// Must run before the adapter is built below, because the adapter constructor reads the
		// priority array from mTorrentInfo.
		mTorrentInfo = TorrentInfo.getTorrentInfo(getActivity(), mHash);
		// Set fonts
		mTypefaceC = Util.getTypefaceRobotoCondensedRegular(getActivity());

		// For notifing activity about file priority changes
		mOnFilePriorityChangedListener = (OnFilePriorityChanged) getActivity();
		mOnFilePriorityChangedGeneralFragmentListener = (OnFilePriorityChanged) getActivity()
				.getSupportFragmentManager().findFragmentByTag(
						"TorrentDetailsGeneralFragment");
		Util.debug(TAG, "mOnFilePriorityChangedGeneralFragmentListener__"
				+ mOnFilePriorityChangedGeneralFragmentListener);

		db = TorrentSQLHelper.getInstance(getActivity());
		// Starts with no cursor; rows appear only once onLoadFinished hands over the query result.
		adapter = new TorrentFileListCursorAdapter(getActivity(), null, 0);
		fileListView.setAdapter(adapter);

		// Loader id 0 is the same id that TorrentCompleteReceiver restarts.
		getLoaderManager().initLoader(0, null, this);

		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row tag is the full file_name set in bindView. For example, save path
				// /sdcard/dl and name Album/a.mp3 give /sdcard/dl/Album/a.mp3.
				File file = new File(mTorrentInfo.getSavePath() + "/"
						+ view.getTag().toString());
				MimeTypeMap myMime = MimeTypeMap.getSingleton();
				// When the extension is unknown, getMimeTypeFromExtension returns null and the
				// intent is sent with a null type.
				String ext = MimeTypeMap.getFileExtensionFromUrl(Uri
						.fromFile(file).getEncodedPath());
				String type = myMime.getMimeTypeFromExtension(ext);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri data = Uri.fromFile(file);
				intent.setDataAndType(data, type);
				// A missing viewer app is reported with a short toast instead of crashing.
				try {
					startActivity(intent);

				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(),
							R.string.details_application_not_found,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Without this call, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

		Util.debug(TAG, "*onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so completion broadcasts are only handled
		// while the fragment is resumed. Senders must use exactly this action string, including
		// the trailing dot.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				completeReceiver,
				new IntentFilter("com.valvivan.bittorrent.complete."));

		Util.debug(TAG, "*onResume ");
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				completeReceiver);

		Util.debug(TAG, "*onPause ");
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		// The _id column is required by CursorAdapter. The hash is bound as a parameter, and
		// sorting by file_name sets the row order.
		loader = new SQLiteCursorLoader(getActivity(), db,
				"SELECT _id,"
						+ "file_name, "
						+ "file_size, "
						+ "file_index, "
						+ "file_progress "
						+ "FROM file_list "
						+ "WHERE hash_info = ?  "
						+ " ORDER BY file_name ;", // query
				new String[] { mHash }); // params
		return loader;
	}

	@Override
	public void onLoadFinished(
			android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
		// CursorAdapter.changeCursor closes the previous cursor, so each reload releases the old
		// result.
		adapter.changeCursor(cursor);

	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		// Drops the cursor the loader is about to close, so the adapter no longer reads it.
		adapter.changeCursor(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null)
			;
	}

	/**
	 * Cuts text up to and including the first "/" only when that slash is not at index 0.
	 * "Movie/cd1/a.avi" becomes "cd1/a.avi", while "a.avi" and "/a.avi" stay as they are.
	 */
	private String getCutString(String mPath) {
		return mPath.indexOf("/") > 0 ? mPath.substring(mPath.indexOf("/") + 1)
				: mPath;
	}

	/**
	 * Array-backed row builder: each new row is a LinearLayout with the given resource inflated
	 * into it, and recycled rows are reused as they come.
	 */
	private class TorrentFileListAdapter extends ArrayAdapter<FileListItem> {
		int resource;

		public TorrentFileListAdapter(Context context, int resource,
				List<FileListItem> objects) {
			super(context, resource, objects);
			this.resource = resource;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			LinearLayout fileView;
			final FileListItem item = getItem(position);

			if (convertView == null) {
				// Inflate a new view
				fileView = new LinearLayout(getContext());
				LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				layoutInflater.inflate(resource, fileView, true);
			} else {
				fileView = (LinearLayout) convertView;
			}

			// Get views
			TextView fileName = (TextView) fileView
					.findViewById(R.id.item_file_name);
			CheckBox fileSelected = (CheckBox) fileView
					.findViewById(R.id.item_file_checked);
			TextView fileSize = (TextView) fileView
					.findViewById(R.id.item_file_size);

			// Set fonts
			fileName.setTypeface(mTypefaceC);
			fileSize.setTypeface(mTypefaceC);

			// Set values
			fileName.setText(getCutString(item.getName()));
			// A priority of exactly 1 counts as checked; any other value leaves the box clear.
			fileSelected.setChecked(item.getPriority() == 1);
			fileSelected.setTag(item.getIndex());
			fileSize.setText(Util.getSizeString(item.getSize()));
			fileSelected.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CheckBox cb = (CheckBox) view;
					int index = Integer.valueOf(view.getTag().toString());
					boolean checked = cb.isChecked();

					// Set file priority
					mTorrentInfo.setFilePriority(index, checked);

					// Get current file priorities string
					String mPriorityString = mTorrentInfo
							.getFilePriorityString();
					mOnFilePriorityChangedListener
							.onFilePriorityChanged(mPriorityString);
					// Keeps the in-memory item in step with the box so that a rebind of this
					// position shows the new state.
					mFileItemList.get(position).setPriority(cb.isChecked());

					// Notify general fragment
					Util.debug(
							TAG,
							"mOnFilePriorityChangedGeneralFragmentListener != null"
									+ mOnFilePriorityChangedGeneralFragmentListener);
					if (mOnFilePriorityChangedGeneralFragmentListener != null) {
						mOnFilePriorityChangedGeneralFragmentListener
								.onFilePriorityChanged(mPriorityString);
					}
					Util.debug(TAG, "mPriorityString:" + mPriorityString);
				}
			});

			return fileView;
		}

	}

	/**
	 * Cursor-backed row builder; both the layout and the fields that are filled depend on whether
	 * the torrent is a magnet link or a regular torrent.
	 */
	private class TorrentFileListCursorAdapter extends CursorAdapter {

		public TorrentFileListCursorAdapter(Context context, Cursor c, int flag) {
			super(context, c, flag);
			// Reads the priorities once at construction, so mTorrentInfo must already be set.
			mFilePriorities = mTorrentInfo.getFilePriorityArray();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			View row;
			LayoutInflater inflater = LayoutInflater.from(context);
			// Type 1 is a magnet link
			if (mTorrentInfo.getType() == TorrentInfo.TYPE_MAGNET) {
				row = inflater.inflate(R.layout.magnet_details_file_list_item,
						viewGroup, false);
			} else {
				row = inflater.inflate(R.layout.torrent_details_file_list_item,
						viewGroup, false);
			}

			return row;
		}

		/**
		 * Magnet rows get only the name and size. Torrent rows also get the checkbox, progress bar
		 * and completed icon. Both kinds store the full file name as the row tag, which the item
		 * click handler reads.
		 */
		@Override
		public void bindView(View view, Context context, final Cursor cursor) {
			// Get views magnet
			if (mTorrentInfo.getType() == TorrentInfo.TYPE_MAGNET) {
				TextView mFileName = (TextView) view
						.findViewById(R.id.item_magnet_file_name);
				TextView mFileSize = (TextView) view
						.findViewById(R.id.item_magnet_file_size);

				// Set fonts
				mFileName.setTypeface(mTypefaceC);
				mFileSize.setTypeface(mTypefaceC);

				// Set values magnet
				mFileName.setText(getCutString(cursor.getString(cursor
						.getColumnIndex("file_name"))));
				mFileSize
						.setText(Util.getSizeString(cursor.getLong(cursor
								.getColumnIndex("file_size"))));
				view.setTag(cursor.getString(cursor.getColumnIndex("file_name")));
			}

			if (mTorrentInfo.getType() == TorrentInfo.TYPE_TORRENT) {
				// Get views
				TextView fileName = (TextView) view
						.findViewById(R.id.item_file_name);
				CheckBox fileSelected = (CheckBox) view
						.findViewById(R.id.item_file_checked);
				TextView fileSize = (TextView) view
						.findViewById(R.id.item_file_size);
				ProgressBar fileProgressBar = (ProgressBar) view
						.findViewById(R.id.item_file_progressbar);
				ImageView fileSelectedImage = (ImageView) view
						.findViewById(R.id.item_file_checked_image);

				// Set fonts
				fileName.setTypeface(mTypefaceC);
				fileSize.setTypeface(mTypefaceC);

				// Set values
				fileName.setText(getCutString(cursor.getString(cursor
						.getColumnIndex("file_name"))));
				// The file_index column selects the priority entry, so it must be a valid index
				// into mFilePriorities.
				boolean fileChecked = mFilePriorities[cursor.getInt(cursor
						.getColumnIndex("file_index"))] == 1;

				fileSelected.setChecked(fileChecked);
				fileSelected.setTag(cursor.getInt(cursor
						.getColumnIndex("file_index")));
				fileSize.setText(Util.getSizeString(cursor.getLong(cursor
						.getColumnIndex("file_size"))));

				long fProgress = cursor.getLong(cursor
						.getColumnIndex("file_progress"));
				long fSize = cursor.getLong(cursor
						.getColumnIndex("file_size"));
				// Float division gives the percentage; for example, 512 of 2048 bytes gives 25.0,
				// which is truncated to 25.
				float fileProgressFloat = (fProgress / (float) fSize) * 100.0F;
				int fileProgress = (int) fileProgressFloat;

				fileProgressBar.setProgress(fileProgress);
				view.setTag(cursor.getString(cursor
						.getColumnIndex("file_name")));

				// A fully downloaded, selected file shows the tick image in place of the checkbox,
				// so it cannot be unchecked. Both branches set both visibilities because rows are
				// recycled.
				if (cursor.getLong(cursor.getColumnIndex("file_size")) == cursor
						.getLong(cursor.getColumnIndex("file_progress"))
						&& fileChecked) {
					fileSelected.setVisibility(CheckBox.GONE);
					fileSelectedImage.setVisibility(ImageView.VISIBLE);
				} else {
					fileSelected.setVisibility(CheckBox.VISIBLE);
					fileSelectedImage.setVisibility(ImageView.GONE);
				}

				// Each bind installs a new listener that replaces the one left on a recycled row;
				// the file index comes from the checkbox tag set above.
				fileSelected.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						CheckBox cb = (CheckBox) view;
						int index = Integer.valueOf(view.getTag().toString());
						boolean checked = cb.isChecked();

						// Set file priority
						mTorrentInfo.setFilePriority(index, checked);

						// Get current file priorities string
						String mPriorityString = mTorrentInfo
								.getFilePriorityString();
						mOnFilePriorityChangedListener
								.onFilePriorityChanged(mPriorityString);

						// Notify general fragment
						if (mConfig.smallestScreenWidthDp < 600) {
							// On screens narrower than 600dp the general fragment is a child of
							// the pager fragment; on wider screens it sits directly in the
							// activity's fragment manager.
							mOnFilePriorityChangedGeneralFragmentListener = (OnFilePriorityChanged) getActivity().getSupportFragmentManager().
									findFragmentByTag("TorrentDetailsPagerFragment").getChildFragmentManager()
									.findFragmentByTag("TorrentDetailsGeneralFragment");
						}
						else
						{
							mOnFilePriorityChangedGeneralFragmentListener = (OnFilePriorityChanged) getActivity()
									.getSupportFragmentManager().findFragmentByTag(
											"TorrentDetailsGeneralFragment");
							
						}
						
						
						if (mOnFilePriorityChangedGeneralFragmentListener != null) {
							mOnFilePriorityChangedGeneralFragmentListener
									.onFilePriorityChanged(mPriorityString);
						}
						// Refreshes the cache so later binds show the change just made.
						mFilePriorities = mTorrentInfo.getFilePriorityArray();
						Util.debug(TAG, "mPriorityString:" + mPriorityString);
					}
				});
			}

		}

	}

	private class TorrentCompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String rHash = intent.getStringExtra("hash");
			Util.debug(TAG, "=received completed broadcast for " + rHash);

			// Only a broadcast for this torrent reloads the data. The info and priorities are
			// refreshed before the restart so the rebound rows use the new values.
			if (rHash.equals(mHash)) {
				mTorrentInfo = TorrentInfo
						.getTorrentInfo(
								getActivity(), rHash);
				mFilePriorities = mTorrentInfo.getFilePriorityArray();
			
				getLoaderManager()
				.restartLoader(0, null, TorrentDetailsFilesFragment.this);
			}
		}

	}

	/**
	 * Menu ids: the submenu and its two items are later removed again by these ids.
	 */
	private static final int SUBMENU_ITEM = 301;

	public static final int ITEM_SELECT_ALL = 30;
	public static final int ITEM_SELECT_NONE = 31;
	SubMenu subMenu;
	Menu mMenu;
	MenuItem subMenuItem, itemAll, itemNone;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		mMenu = menu;

		// Each menu element is created only while its field is null, so repeated calls do not add
		// duplicates; menuChange clears the fields so the next call rebuilds them.
		if (subMenu == null) {
			subMenu = mMenu.addSubMenu(0, SUBMENU_ITEM, 0,
					"Select");
			subMenu.setIcon(PrefUtils.getDrawableRes(getActivity(),
					"ic_action_tick"));
		}
		if (itemAll == null) {
			itemAll = subMenu.add(0, TorrentDetailsFilesFragment.ITEM_SELECT_ALL, 0,
					R.string.bar_select_all);
			itemAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		if (itemNone == null) {
			itemNone = subMenu.add(0, TorrentDetailsFilesFragment.ITEM_SELECT_NONE, 0,
					R.string.bar_select_none);
			itemNone.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		// The submenu's own item is shown in the action bar as well.
		subMenuItem = subMenu.getItem();
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public void menuChange() {
		// Removes both items and the submenu from the stored menu and nulls every field, which
		// resets the guards in onCreateOptionsMenu.
		if (subMenu != null) {
			if (itemAll != null) {
				subMenu.removeItem(ITEM_SELECT_ALL);
				itemAll = null;
			}
			if (itemNone != null) {
				subMenu.removeItem(ITEM_SELECT_NONE);
				itemNone = null;
			}
			mMenu.removeItem(SUBMENU_ITEM);
			subMenuItem = null;
			subMenu = null;
		}
	}
}
