/*
 * Shows a .torrent file before it is added and then adds it. onCreateView takes the file path from
 * the fragment arguments or, failing that, from the activity intent. It then asks LibTorrent for
 * the file names, the size of each file and the total size. On screens narrower than 600dp, a
 * two-page ViewPager (details, then the file tree) is kept in step with a two-tab TabHost. The
 * pages report back through onFileSelected and onStartNowChanged, and onClick later reads that
 * state. Pressing add checks for a duplicate hash and for free space, copies the torrent inward,
 * writes the database rows and returns to the torrent list.
 */
package com.valvivan.bittorrent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.valvivan.bittorrent.libtorrent.LibTorrent;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;

public class AddTorrentPagerFragment extends Fragment implements View.OnClickListener,
		TreeFileListFragment.OnFileSelectedListener, AddTorrentFragment.OnStartNowCheckBoxChangeListener,
		TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

	/**
	 * The pager, adapter and tab host are only created on small screens, and only there are the
	 * page and tab callbacks registered.
	 */
	AddTorrentPagerAdapter mAdapter;
	ViewPager mPager;
	TabHost mTabHost;
	private static final int NUM_ITEMS = 2;
	private final LibTorrent mLibTorrent = new LibTorrent();
	private static final String TAG = "AddTorrentPager";
	/**
	 * The same key names the argument, the activity intent extra and the path handed to both
	 * pages.
	 */
	private static final String ARG_PATH = "path";
	String mPath;
	/**
	 * mFileList and mSizeList are parallel, indexed by file index: the insert loop reads
	 * mSizeList[i] for each name mFileList[i].
	 */
	String[] mFileList;
	/**
	 * A null value means every file is selected; otherwise it holds the per-file flags reported by
	 * the file tree page.
	 */
	ArrayList<Boolean> mSelectedFileList;
	long mTotalSize;
	/**
	 * Only compared with free space while mSelectedFileList is non-null.
	 */
	long mSelectedSize;
	long[] mSizeList;
	public static final String FRAGMENT_TAG = "AddTorrentPager";
	/**
	 * Resolves to "AddTorrentPager.Dialog".
	 */
	public static final String DIALOG_FRAGMENT_TAG = FRAGMENT_TAG + ".Dialog";
	/**
	 * Starts true and is changed by onStartNowChanged; onClick turns it into STATE_ACTIVE or
	 * STATE_STOPPED.
	 */
	boolean mStartNow = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Util.debug(TAG, "onCreateView");
		View v = inflater.inflate(
				R.layout.fragment_add_pager, container, false);

		// Arguments take precedence; a fragment created without them reads the path from the
		// hosting activity's intent under the same key.
		if (getArguments() != null) {
			mPath = getArguments().getString(ARG_PATH);
			mFileList = mLibTorrent.GetTorrentFileList(mPath);
			mTotalSize = mLibTorrent.GetTorrentSize(mPath);
			mSizeList = mLibTorrent.GetTorrentFileSizes(mPath);
		} else {
			mPath = getActivity().getIntent().getStringExtra(ARG_PATH);
			mFileList = mLibTorrent.GetTorrentFileList(mPath);
			mTotalSize = mLibTorrent.GetTorrentSize(mPath);
			mSizeList = mLibTorrent.GetTorrentFileSizes(mPath);
		}

		Util.debug(TAG, "mPath:" + mPath);

		Configuration config = getResources().getConfiguration();

		// On wider screens this block is skipped, so mAdapter, mPager and mTabHost stay null.
		if (config.smallestScreenWidthDp < 600) {
			mAdapter = new AddTorrentPagerAdapter(
                    getChildFragmentManager());
			Util.debug(TAG, "mAdapter" + String.valueOf(mAdapter.getCount()));
			
			mPager = (ViewPager) v.findViewById(R.id.add_pager);
			mPager.setAdapter(mAdapter);
			// With only two pages, a limit of 2 keeps both pages alive, so neither is destroyed
			// and recreated when swiping.
			mPager.setOffscreenPageLimit(2);
			mPager.setOnPageChangeListener(this);

			mTabHost = (TabHost) v.findViewById(android.R.id.tabhost);
			mTabHost.setup();

			// The tab indicator layout is chosen by theme through PrefUtils.getThemeLayout, and
			// its title comes from the matching entry of add_pager_titles.
			String tab = getResources().getStringArray(R.array.add_pager_titles)[0];
			View tabIndicator = LayoutInflater.from(getActivity()).inflate(
					PrefUtils.getThemeLayout(getActivity(), "tab_indicator_holo"),
					mTabHost.getTabWidget(), false);
			TextView title = (TextView) tabIndicator
					.findViewById(android.R.id.title);
			title.setText(tab);

			TabHost.TabSpec tabspec = mTabHost.newTabSpec(tab).setIndicator(
					tabIndicator).setContent(
					new TabFactory(getActivity()));
			mTabHost.addTab(tabspec);

			tab = getResources().getStringArray(R.array.add_pager_titles)[1];
			tabIndicator = LayoutInflater.from(getActivity()).inflate(
					PrefUtils.getThemeLayout(getActivity(), "tab_indicator_holo"),
					mTabHost.getTabWidget(), false);
			title = (TextView) tabIndicator.findViewById(android.R.id.title);
			title.setText(tab);

			tabspec = mTabHost.newTabSpec(tab).setIndicator(tabIndicator)
					.setContent(new TabFactory(getActivity()));
			mTabHost.addTab(tabspec);
			mTabHost.setOnTabChangedListener(this);
		}

		Button mAddButton = (Button) v.findViewById(R.id.add_download_btn1);
		Button mCancelButton = (Button) v.findViewById(R.id.add_cancel_btn1);

		mAddButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.add_download_btn1) {
			boolean mFileCreated = false;
			// The info hash keys the duplicate check, the name of the internal copy and both
			// database tables.
			String mHash = mLibTorrent.GetTorrentHash(mPath);
			String mName = mLibTorrent.GetTorrentName(mPath);
			Util.debug(TAG, "h:" + mHash);

			SharedPreferences mPrefs = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
			String mFileTo = Util.getTorrentFileInternalPath(mHash, getActivity());
			// The counter is read, incremented and saved before any checks, for example 5 becomes
			// 6. Past PREF_TID_MAX it restarts at 0.
			int mTID = mPrefs.getInt("pref_tid", TorrentPreferenceActivity.PREF_TID_DEFAULT);
			mTID += 1;
			if (mTID > TorrentPreferenceActivity.PREF_TID_MAX)
				mTID = 0;  // Wrap the torrent id counter
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt("pref_tid", mTID);
			editor.commit();
			
			// If the download folder throws IllegalArgumentException and lies under the external
			// storage root, the root itself is queried instead. If that also fails, freeSpaceKnown
			// stays false and both space checks are skipped.
			long freeSpace = 0;
			String saveTo = mPrefs.getString("download_folder", Util.getDefaultDownloadPath());
			boolean freeSpaceKnown = true;
			try {
				freeSpace = Util.getStorageFreeSpace(mPrefs.getString("download_folder", Util.getDefaultDownloadPath()));
			} catch (IllegalArgumentException e) {
				freeSpaceKnown = false;
				if(saveTo.contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
					try {
					freeSpace = Util.getStorageFreeSpace(Environment.getExternalStorageDirectory().getAbsolutePath());
					freeSpaceKnown = true;
					} catch (IllegalArgumentException ee) {}
				}
			}
			
			// Checks run in order: duplicate hash first, then space. Space is compared with the
			// total size when all files are selected, or with the selected size otherwise. For
			// example, with 4 GB in total, 1 GB selected and 2 GB free, the torrent is accepted
			// only because a subset was chosen.
			if(TorrentSQLHelper.torrentExists(mHash, getActivity())) {
				DialogFragment newFragment = TorrentDialog.newInstance(
						R.string.dialog_torrent_not_added_title, R.string.dialog_torrent_exists_msg);
				newFragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
			} else if(mSelectedFileList == null && freeSpaceKnown && mTotalSize > freeSpace) {
				DialogFragment newFragment = TorrentDialog.newInstance(
						R.string.dialog_torrent_not_added_title, R.string.dialog_not_enough_space_msg);
				newFragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
			} else if(mSelectedFileList != null && freeSpaceKnown && mSelectedSize > freeSpace) {
				DialogFragment newFragment = TorrentDialog.newInstance(
						R.string.dialog_torrent_not_added_title, R.string.dialog_not_enough_space_msg);
				newFragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
			} else {			
				try {
					// The .torrent is copied to an internal path named by its hash. On IOException
					// mFileCreated stays false: nothing is inserted, the screen stays open and the
					// user is told the torrent was not added.
					mFileCreated = Util.copyFile(mPath, mFileTo);
					Util.debug(TAG, "file copied");
				} catch (IOException e) {
					Util.debug(TAG, "FILE COPY ERROR");
					e.printStackTrace();
					Toast.makeText(getActivity(), R.string.dialog_torrent_not_added_title, Toast.LENGTH_LONG).show();
				}
	
				int mAddState = TorrentInfo.STATE_ACTIVE;
				if(mStartNow)
					mAddState = TorrentInfo.STATE_ACTIVE;
				else
					mAddState = TorrentInfo.STATE_STOPPED;
				
				
				// Rows are written only when the copy succeeded.
				if (mFileCreated) {
					TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(getActivity());
					SQLiteDatabase db = torrentsDB.getWritableDatabase();	
					// The rows go in one transaction, so a failed insert leaves none of them.
					db.beginTransaction();
					try {
						ContentValues values = new ContentValues();
						values.put("name", mName);
						values.put("hash_info", mHash);
						values.put("state", mAddState);
						values.put("save_path", mPrefs.getString("download_folder", Util.getDefaultDownloadPath()));
						// The selection flags, null when all files are wanted, are turned into the
						// stored priority string together with the file names.
						values.put("file_priorities", TorrentSQLHelper.priorityBooleanListToString(mSelectedFileList, mFileList));
						values.put("type", TorrentInfo.TYPE_TORRENT);
						values.put("num_files", Array.getLength(mFileList));
						values.put("force_recheck", TorrentInfo.FORCE_RECHECK_FALSE);
						values.put("tid", mTID);
						db.insertOrThrow("torrents", null, values);
						
						// Writes one file_list row per file index, pairing each name with its size
						// from the parallel array.
						for(int i = 0; i < Array.getLength(mFileList); i++) {
							ContentValues valuesFile = new ContentValues();
							valuesFile.put("hash_info", mHash);			
							valuesFile.put("file_name", mFileList[i]);
							valuesFile.put("file_size", mSizeList[i]);
							valuesFile.put("file_index", i);
							db.insertOrThrow("file_list", null, valuesFile);
						}
						db.setTransactionSuccessful();
					} catch(SQLiteException sqle) {
						Log.w(TAG, "Error while opening database", sqle);
						// The screen stays open and tells the user the torrent was not added.
						Toast.makeText(getActivity(), R.string.dialog_torrent_not_added_title, Toast.LENGTH_LONG).show();
						return;
					} finally {
						// endTransaction runs on both paths and commits only if
						// setTransactionSuccessful was reached.
						db.endTransaction();
					}
					// CLEAR_TOP removes any activities above an existing list activity, so the add
					// screen is left behind.
					Intent i = new Intent(getActivity(), TorrentListFragmentActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
			}
		}
		// Cancel returns to the list without writing anything.
		if (view.getId() == R.id.add_cancel_btn1) {
			Intent i = new Intent(getActivity(), TorrentListFragmentActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	}

	/**
	 * Each tab gets an empty zero-size View as its content; the visible page comes from the
	 * ViewPager, so the tabs act only as headers.
	 */
	class TabFactory implements TabHost.TabContentFactory {

		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}

	}

	/**
	 * getItem builds the details page for position 0 and the file tree page for position 1, each
	 * given mPath; any other position returns null. It also adds each new page, under a fixed tag,
	 * to the outer fragment's FragmentManager, after detaching any fragment already holding that
	 * tag.
	 */
	private class AddTorrentPagerAdapter extends FragmentStatePagerAdapter {
		AddTorrentPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment mFragment = null;
			Util.debug(TAG, "getItem " + position);
			if(position == 0) {
				mFragment = new AddTorrentFragment();
    			Bundle args = new Bundle();
    			args.putString(ARG_PATH, mPath);
    			mFragment.setArguments(args);
    			if(getFragmentManager().findFragmentByTag("AddTorrentFragment") != null){
    				getFragmentManager().beginTransaction().detach(getFragmentManager().findFragmentByTag("AddTorrentFragment")).disallowAddToBackStack().commit();
    			}
    			getFragmentManager().beginTransaction().add(mFragment, "AddTorrentFragment").disallowAddToBackStack().commit();
			}
			if(position == 1) {
				mFragment = new TreeFileListFragment();
    			Bundle args = new Bundle();
    			args.putString(ARG_PATH, mPath);
    			mFragment.setArguments(args);
    			if(getFragmentManager().findFragmentByTag("TreeFileListFragment") != null){
    				getFragmentManager().beginTransaction().detach(getFragmentManager().findFragmentByTag("TreeFileListFragment")).disallowAddToBackStack().commit();
    			}
    			getFragmentManager().beginTransaction().add(mFragment, "TreeFileListFragment").disallowAddToBackStack().commit();
			}
			Util.debug(TAG, "mFragment before return ");

			return mFragment;

		}

		@Override
		public int getCount() {
			return NUM_ITEMS;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// A swipe moves the tab highlight to the same index.
		mTabHost.setCurrentTab(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onTabChanged(String tabId) {
		// Skips the call when the pager already shows that page, as when the tab change came from
		// onPageSelected.
		int pos = this.mTabHost.getCurrentTab();
		if (pos != this.mPager.getCurrentItem())
			this.mPager.setCurrentItem(pos);
	}
	
	/**
	 * When every file is selected, for example 3 of 3, the list is reset to null, so the total
	 * size is checked; mSelectedSize then keeps its earlier value. For 2 of 3, both the flags and
	 * the size are stored. Nothing changes while mFileList is null.
	 */
	@Override
	public void onFileSelected(int selectedCount, long selectedSize, ArrayList<Boolean> selectedFiles) {
		if(mFileList != null) {
			if(Array.getLength(mFileList) == selectedCount) {
				mSelectedFileList = null;
			} else {
				mSelectedFileList = selectedFiles;
				mSelectedSize = selectedSize;
			}
		}
	}

	@Override
	public void onStartNowChanged(boolean startNow) {
		mStartNow = startNow;
	}
	
    /**
     * Carries its title and message as string resource ids in the arguments, so the dialog can be
     * rebuilt from them; the OK button has an empty handler and only closes the dialog.
     */
    public static class TorrentDialog extends DialogFragment {

        private static final String KEY_TITLE = "title_key";
        private static final String KEY_MESSAGE = "msg_key";

        public static TorrentDialog newInstance(int title, int message) {
            TorrentDialog frag = new TorrentDialog();
            Bundle args = new Bundle();
            args.putInt(KEY_TITLE, title);
            args.putInt(KEY_MESSAGE, message);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            int title = getArguments().getInt(KEY_TITLE);
            int message = getArguments().getInt(KEY_MESSAGE);
            LinearLayout mDialogView = (LinearLayout) getActivity().getLayoutInflater().inflate(
            		PrefUtils.getThemeLayout(getActivity(), "alert_dialog_holo"), null);            
            TextView mTitle = (TextView) mDialogView.findViewById(R.id.alertTitle);
            TextView mMessage = (TextView) mDialogView.findViewById(R.id.message);
            mTitle.setText(title);
            mMessage.setText(message);

            return new AlertDialog.Builder(getActivity(), PrefUtils.getDialogTheme(getActivity()))
            .setView(mDialogView)
            		.setPositiveButton(R.string.dialog_btn_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }
                    )
                    .create();
        }
    }

}
