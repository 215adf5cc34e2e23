/*
 * Shows a torrent file's details before it is added: name, total size, comment, file count, save
 * folder and that folder's free space. LibTorrent reads these from a path taken from the fragment
 * arguments or the activity intent. The "start immediately" checkbox is forwarded to the fragment
 * tagged "AddTorrentPager". File selection updates arrive through onFileSelected and rewrite the
 * count and size lines. When the options menu is built, the fragment tagged "TreeFileListFragment"
 * is asked to adjust it.
 */
package com.valvivan.bittorrent;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valvivan.bittorrent.libtorrent.LibTorrent;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class AddTorrentFragment extends Fragment implements
		TreeFileListFragment.OnFileSelectedListener {

	private static final String TAG = "AddTorrentFragment";
	private final LibTorrent mLibTorrent = new LibTorrent();
	String mPath;
	/**
	 * Size of the last partial selection; it is updated only when not every file is selected.
	 */
	long mSelectedSize;
	/**
	 * Torrent size from LibTorrent, shown as the "of" total when only some files are selected.
	 */
	long mTotalSize;
	TextView addTorrentFilesSelected;
	TextView addTorrentSize;
	/**
	 * Its length is the torrent's file count. onFileSelected relies on it, so it must already be
	 * loaded by onCreateView.
	 */
	String[] mFileList;
	/**
	 * Static, so it is shared by all instances and replaced each time a view is created.
	 */
	private static Typeface mTypefaceT;
	/**
	 * The cast requires the fragment under the "AddTorrentPager" tag to implement this interface,
	 * or a ClassCastException is thrown.
	 */
	OnStartNowCheckBoxChangeListener mPFragment;

	public interface OnStartNowCheckBoxChangeListener {
		public void onStartNowChanged(boolean state);
	}

	public static final String FRAGMENT_TAG = "AddTorrentFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Util.debug(TAG, "onCreateView");
		View v = inflater.inflate(R.layout.fragment_add_torrent, container, false);
		final Configuration config = getResources().getConfiguration();
		// Devices whose smallest width is at least 600dp get the thin face; smaller screens get
		// the regular one.
		if (config.smallestScreenWidthDp >= 600) {
			mTypefaceT = Util.getTypefaceRobotoThin(getActivity());
		} else {
			mTypefaceT = Util.getTypefaceRobotoRegular(getActivity());
		}

		TextView addTorrentName = (TextView) v.findViewById(R.id.add_torrent_name_value);
		addTorrentName.setTypeface(mTypefaceT);
		TextView addTorrentComment = (TextView) v.findViewById(R.id.add_comment_value);
		addTorrentComment.setTypeface(mTypefaceT);
		addTorrentSize = (TextView) v.findViewById(R.id.add_size_value);
		addTorrentSize.setTypeface(mTypefaceT);
		addTorrentFilesSelected = (TextView) v.findViewById(R.id.add_files_selected_value);
		addTorrentFilesSelected.setTypeface(mTypefaceT);
		TextView addTorrentSaveTo = (TextView) v.findViewById(R.id.add_save_to_value);
		addTorrentSaveTo.setTypeface(mTypefaceT);
		TextView addTorrentFreeSpace = (TextView) v.findViewById(R.id.add_free_space_value);
		addTorrentFreeSpace.setTypeface(mTypefaceT);

		// "start immediately" checkbox
		CheckBox mStartNowCbx = (CheckBox) v.findViewById(R.id.add_start_immediately_cbx);
		mStartNowCbx.setTypeface(mTypefaceT);

		mPFragment = (OnStartNowCheckBoxChangeListener) getActivity().getSupportFragmentManager()
				.findFragmentByTag("AddTorrentPager");

		mStartNowCbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

				// Looked up again on every change so it reaches whichever fragment is registered
				// under the tag at that moment, for example after recreation.
				mPFragment = (OnStartNowCheckBoxChangeListener) getActivity().getSupportFragmentManager()
						.findFragmentByTag("AddTorrentPager");
				mPFragment.onStartNowChanged(isChecked);
			}
		});

		// Fragment arguments win; otherwise the "path" extra is used, which AddTorrentActivity
		// also writes into its intent.
		if (getArguments() != null || getActivity().getIntent().getStringExtra(AddTorrentActivity.TORRENT_PATH_KEY) != null) {

			if (getArguments() != null) {
				mPath = getArguments().getString(AddTorrentActivity.TORRENT_PATH_KEY);
			} else {
				mPath = getActivity().getIntent().getStringExtra(AddTorrentActivity.TORRENT_PATH_KEY);
			}
			addTorrentName.setText(mLibTorrent.GetTorrentName(mPath));
			mTotalSize = mLibTorrent.GetTorrentSize(mPath);
			addTorrentSize.setText(Util.getSizeString(mTotalSize));
			addTorrentComment.setText(mLibTorrent.GetTorrentComment(mPath));

			mFileList = mLibTorrent.GetTorrentFileList(mPath);
			Util.debug(TAG, "GetTorrentFileList" + this);
			Util.debug(TAG, "isDetached" + isDetached());
			Util.debug(TAG, "mFileList" + mFileList);

			// At first every file counts as selected, so the total count is shown.
			addTorrentFilesSelected.setText(""
					+ Array.getLength(mFileList));

			// Download folder from settings, or the default download path
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			String mDownloadFolder = preferences.getString("download_folder",
					Util.getDefaultDownloadPath());
			addTorrentSaveTo.setText(Util.getSDcardPath(mDownloadFolder));
			// If the free-space lookup rejects the folder, the external storage root is tried when
			// the folder lies under it. Otherwise, or if that also fails, "unknown" is shown in
			// red.
			try {
				addTorrentFreeSpace.setText(Util.getSizeString(Util
						.getStorageFreeSpace(mDownloadFolder)));
			} catch (IllegalArgumentException e) {
				if (mDownloadFolder.contains(Environment
						.getExternalStorageDirectory().getAbsolutePath())) {
					try {
						addTorrentFreeSpace.setText(Util.getSizeString(Util
								.getStorageFreeSpace(Environment
										.getExternalStorageDirectory()
										.getAbsolutePath())));
					} catch (IllegalArgumentException e1) {
						addTorrentFreeSpace
								.setText(R.string.add_free_space_unknown);
						addTorrentFreeSpace.setTextColor(Color.RED);
					}
				} else {
					addTorrentFreeSpace
							.setText(R.string.add_free_space_unknown);
					addTorrentFreeSpace.setTextColor(Color.RED);
				}
			}
		}

		// Without this call onCreateOptionsMenu is never invoked for this fragment.
		setHasOptionsMenu(true);

		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);

		AddTorrentMenuChange treeFragment = (AddTorrentMenuChange) getActivity()
				.getSupportFragmentManager().findFragmentByTag(
						"TreeFileListFragment");

		// The tree fragment may not be added yet; in that case the menu stays as inflated.
		if (treeFragment != null) {
			treeFragment.menuChange();
		}
	}

	@Override
	public void onFileSelected(int selectedCount, long selectedSize, ArrayList<Boolean> selectedFiles) {

		// With everything selected, the plain count and size are shown. Otherwise each line gets
		// an "of" suffix; for example, 3 of 10 files gives "3 (" + the add_of_selected text +
		// "10)".
		if (Array.getLength(mFileList) == selectedCount) {

			addTorrentFilesSelected.setText("" + Array.getLength(mFileList));
			addTorrentSize.setText(Util.getSizeString(selectedSize));
		} else {
			addTorrentFilesSelected.setText(selectedCount
					+ " ("
					+ getResources().getString(R.string.add_of_selected)
					+ Array.getLength(mFileList) + ")");
			addTorrentSize.setText(Util.getSizeString(selectedSize)
					+ " ("
					+ getResources().getString(R.string.add_of_selected)
					+ Util.getSizeString(mTotalSize) + ")");
			mSelectedSize = selectedSize;
		}

	}

}
