/*
 * Lets the user choose a directory by browsing subdirectories only. It starts from the
 * "download_folder" preference, or Util.getDefaultDownloadPath() when that is unset, and falls
 * back to the external storage root when the path is missing or is not a directory. Tapping an
 * entry descends into it. Every refresh reports the path to the host activity, which must
 * implement OnFolderChangedListener, and parent navigation arrives through onBackKeyPressed. The
 * current path is saved across recreation.
 */
package com.valvivan.bittorrent.filemanager;

import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivan.bittorrent.R;
import com.valvivan.bittorrent.Util;
import com.valvivan.bittorrent.libtorrent.LibTorrent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FolderPicker extends ListFragment implements
		FolderPickerBackKeyListener {

	private static final String TAG = "FolderPicker";
	public static final String FRAGMENT_TAG = "FolderPicker";

	public static final String EXTRA_FILE_PATH = "file_path";
	public static final String EXTRA_SHOW_HIDDEN_FILES = "show_hidden_files";
	public static final String EXTRA_ACCEPTED_FILE_EXTENSIONS = "accepted_file_extensions";

	private static final String KEY_PATH = "curr_path";
	protected boolean mShowHiddenFiles = false;
	protected String[] acceptedFileExtensions;
	private final LibTorrent mLibTorrent = new LibTorrent();

	protected File mDirectory;
	protected ArrayList<File> mFiles;
	protected FilePickerListAdapter mAdapter;
	private OnFolderChangedListener mFolderChangeListenerActivity;

	public interface OnFolderChangedListener {
		public void onFolderChanged(String currentPath);
	}

	/**
	 * refreshFilesList adds only directories, so in practice ordering comes from the
	 * case-insensitive name comparison, e.g. "music" before "Videos".
	 */
	private class FileComparator implements Comparator<File> {
		public int compare(File f1, File f2) {
			if (f1 == f2) {
				return 0;
			}

			if (f1.isDirectory() && f2.isFile()) {
				// Show directories above files
				return -1;
			}

			if (f1.isFile() && f2.isDirectory()) {
				// Show files below directories
				return 1;
			}

			// Sort the directories alphabetically
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Util.debug(TAG, "inflator");
		View emptyView = ((LayoutInflater) this.getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.file_picker_empty_view, null);
		((ViewGroup) getListView().getParent()).addView(emptyView);
		getListView().setEmptyView(emptyView);
		// The shared empty-view layout is reused, with its text replaced by a no-folders message.
		TextView emptyText = (TextView) emptyView.findViewById(R.id.file_picker_no_files);
		emptyText.setText(R.string.file_picker_no_folders);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// The stored download folder is the starting point; when the preference is unset,
		// Util.getDefaultDownloadPath() is used instead.
		String mDefaultDir = prefs
				.getString("download_folder", Util.getDefaultDownloadPath());

		if (savedInstanceState == null) {

			mDirectory = new File(mDefaultDir);

		} else {
			mDirectory = new File(savedInstanceState.getString(KEY_PATH));
		}

		// The validity checks run after either the default or the restored path is chosen, so a
		// folder deleted meanwhile also falls back to the external storage root.
		if (!mDirectory.exists()) {
			mDirectory = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath());
		} else {
			if (!mDirectory.isDirectory()) {
				mDirectory = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath());
			}
		}

		mFiles = new ArrayList<File>();
		// The adapter wraps mFiles itself, so refreshFilesList must update that list in place.
		mAdapter = new FilePickerListAdapter(getActivity(), mFiles);
		setListAdapter(mAdapter);

		// The cast throws ClassCastException unless the host activity implements
		// OnFolderChangedListener.
		mFolderChangeListenerActivity = (OnFolderChangedListener) getActivity();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_PATH, mDirectory.getAbsolutePath());
	}

	@Override
	public void onResume() {
		refreshFilesList();
		super.onResume();
	}

	protected void refreshFilesList() {
		Util.debug(TAG, "refresh file list");
		// Clear the files
		mFiles.clear();

		// Get the files/folders
		File[] files = mDirectory.listFiles();
		// A null listing, from an unreadable folder, leaves the list empty and shows the
		// no-folders view.
		if (files != null && files.length > 0) {
			for (File f : files) {
				if (!mShowHiddenFiles && f.isHidden()) {
					continue; // Don't add the file
				}
				// Files are dropped here; only subdirectories that pass the hidden check are
				// listed.
				if (f.isDirectory()) {
					// Add the file the ArrayAdapter
					mFiles.add(f);
				}

			}
			Collections.sort(mFiles, new FileComparator());
		}
		// Notifying after the sort makes the list redraw in the final order.
		mAdapter.notifyDataSetChanged();

		// Don't forget to scroll to top of the list
		this.setSelection(0);

		// Notify the activity of folder change
		mFolderChangeListenerActivity.onFolderChanged(mDirectory.getPath());
	}

	/**
	 * Relists the parent folder sent by the host activity.
	 */
	@Override
	public void onBackKeyPressed(String backFolder) {
		// Go to the previous folder
		mDirectory = new File(backFolder);
		refreshFilesList();
	}

	private class FilePickerListAdapter extends ArrayAdapter<File> {
		private List<File> mObjects;

		public FilePickerListAdapter(Context context, List<File> objects) {
			super(context, R.layout.file_picker_list_item,
					android.R.id.text1, objects);
			mObjects = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = null;

			// A recycled row keeps its icon; only the name is rewritten unless the icon branch
			// below runs.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				row = inflater.inflate(R.layout.file_picker_list_item, parent,
						false);
			} else {
				row = convertView;
			}

			File file = mObjects.get(position);

			ImageView imageView = (ImageView) row
					.findViewById(R.id.file_picker_image);
			TextView textView = (TextView) row
					.findViewById(R.id.file_picker_text);

			textView.setSingleLine(true);
			textView.setText(file.getName());

			// Set the image icon
			if (!file.isFile()) {
				imageView.setImageResource(R.drawable.ic_folderlist_folder);
			}

			return row;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// Entries were directories when listed, so a tap always descends into the chosen one and
		// reports the new path.
		File newFile = mAdapter.mObjects.get(position);
		// Load the directory contents
		mDirectory = newFile;
		refreshFilesList();
	}

}
