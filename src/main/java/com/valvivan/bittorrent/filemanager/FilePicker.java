/*
 * Lets the user browse storage for .torrent files, starting at the external storage root. Each
 * refresh lists the current directory, keeping subdirectories and .torrent files, with directories
 * first and then names in case-insensitive order. Tapping a folder descends into it. Tapping a
 * file asks LibTorrent for its torrent name: if none comes back, an error dialog is shown, and
 * otherwise AddTorrentActivity is opened with the file's path. After every refresh the host
 * activity is told the new path, and the host sends parent-folder navigation back through
 * onBackKeyPressed.
 */
package com.valvivan.bittorrent.filemanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivan.bittorrent.AddTorrentActivity;
import com.valvivan.bittorrent.PrefUtils;
import com.valvivan.bittorrent.R;
import com.valvivan.bittorrent.libtorrent.LibTorrent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePicker extends ListFragment implements
		FilePickerBackKeyListener {

	private static final String TAG = "FilePicker";
	public static final String FRAGMENT_TAG = "FilePicker";
	private static final String DIALOG_FRAGMENT_TAG = "FilePicker_Dialog";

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
	 * Orders a directory before a file; any other pair is ordered by name ignoring case, so
	 * "alpha" comes before "Beta" and both folders come before "a.torrent".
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

			// Sort by name, ignoring case
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The empty view is added to the list's parent so that setEmptyView can show it in place
		// of the list when no entries survive filtering.
		View emptyView = ((LayoutInflater) this.getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.file_picker_empty_view, null);
		((ViewGroup) getListView().getParent()).addView(emptyView);
		getListView().setEmptyView(emptyView);

		String mDefaultDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath();

		// On first creation the picker starts at the external storage root; after recreation it
		// resumes at the path that onSaveInstanceState stored under KEY_PATH.
		if (savedInstanceState == null) {
			mDirectory = new File(mDefaultDir);
		} else {
			mDirectory = new File(savedInstanceState.getString(KEY_PATH));
		}

		// The adapter wraps this same list, so refreshFilesList must clear and refill it in place
		// rather than assign a new list.
		mFiles = new ArrayList<File>();
		mAdapter = new FilePickerListAdapter(getActivity(), mFiles);
		setListAdapter(mAdapter);

		// The cast throws ClassCastException unless the host activity implements
		// OnFolderChangedListener; refreshFilesList relies on it.
		mFolderChangeListenerActivity = (OnFolderChangedListener) getActivity();
	}

	@Override
	public void onResume() {
		// Refreshing on every resume lists the folder for the first time and picks up changes made
		// while the fragment was away; it also fires the first folder-change callback.
		refreshFilesList();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_PATH, mDirectory.getAbsolutePath());
	}

	protected void refreshFilesList() {
		// Clear the files
		mFiles.clear();

		// Get the files/folders
		File[] files = mDirectory.listFiles();
		// listFiles returns null when mDirectory is not a readable directory; the list then stays
		// empty and the empty view shows.
		if (files != null && files.length > 0) {
			for (File f : files) {

				// Only regular files whose name ends in the exact lowercase ".torrent" are kept,
				// so "a.TORRENT" is dropped; directories always pass this check.
				if (f.isFile() && (!f.getName().endsWith(".torrent"))) {
					continue;
				}
				// With mShowHiddenFiles false, hidden entries such as dot-folders are skipped.
				if (!mShowHiddenFiles && f.isHidden()) {
					continue; // Don't add the file
				}

				// Add the file the ArrayAdapter
				mFiles.add(f);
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
	 * backFolder is the parent path computed by the host activity; the picker simply lists it.
	 */
	@Override
	public void onBackKeyPressed(String backFolder) {
		// Go to the previous folder
		mDirectory = new File(backFolder);
		refreshFilesList();
	}

	/**
	 * Keeps its own reference to the shared list so that onListItemClick can map a row position to
	 * its File.
	 */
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

			// A recycled row is reused as it is; only its text and icon are rewritten below.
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
			if (file.isFile()) {
				imageView.setImageResource(PrefUtils.getDrawableRes(getActivity(),
						"ic_file_filepicker"));
			} else {
				imageView.setImageResource(PrefUtils.getDrawableRes(getActivity(),
						"ic_folder_filepicker"));
			}

			return row;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The position indexes the sorted mFiles, which is the order shown on screen.
		File newFile = mAdapter.mObjects.get(position);

		if (newFile.isFile()) {

			// A null torrent name is treated as an unreadable or invalid torrent, and the user is
			// told it was not added.
			if (mLibTorrent.GetTorrentName(newFile.getAbsolutePath()) == null) {
				DialogFragment newFragment = FilePicker.FileDialog
						.newInstance(R.string.dialog_torrent_not_added_title,
								R.string.dialog_invalid_torrent_file);
				newFragment.show(getFragmentManager(),
						FilePicker.DIALOG_FRAGMENT_TAG);
			} else {

				// The absolute path goes to AddTorrentActivity under the extra key "path".
				final Intent i = new Intent(getActivity(),
						AddTorrentActivity.class);
				final Bundle args = new Bundle();
				args.putString("path", newFile.getAbsolutePath());
				i.putExtras(args);
				startActivity(i);
			}
		} else {
			// A directory tap replaces the current folder and relists it, which also reports the
			// new path to the activity.
			mDirectory = newFile;
			refreshFilesList();
		}
	}

	/**
	 * Class to display a dialog box
	 */
	public static class FileDialog extends DialogFragment {
		private static final String KEY_TITLE = "title_key";
		private static final String KEY_MESSAGE = "msg_key";

		/**
		 * The title and message are string resource IDs kept in the arguments Bundle, so they are
		 * still available when the framework recreates the dialog.
		 */
		public static FileDialog newInstance(int title, int message) {

			FileDialog frag = new FileDialog();
			Bundle args = new Bundle();
			args.putInt(KEY_TITLE, title);
			args.putInt(KEY_MESSAGE, message);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			final int title = getArguments().getInt(KEY_TITLE);
			final int message = getArguments().getInt(KEY_MESSAGE);

			// The dialog body is a layout chosen by name through PrefUtils, and its title and
			// message views are filled from the arguments.
			LinearLayout mDialogView = (LinearLayout) getActivity()
					.getLayoutInflater().inflate(
							PrefUtils.getThemeLayout(getActivity(),
									"alert_dialog_holo"), null);
			TextView mTitle = (TextView) mDialogView
					.findViewById(R.id.alertTitle);

			TextView mMessage = (TextView) mDialogView
					.findViewById(R.id.message);
			mTitle.setText(title);
			mMessage.setText(message);

			// The OK button does nothing itself; pressing an AlertDialog button dismisses the
			// dialog.
			return new AlertDialog.Builder(this.getActivity(),
					PrefUtils.getDialogTheme(getActivity())).setView(mDialogView)
					.setPositiveButton(R.string.dialog_btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									return;
								}
							}).create();

		}

	}
}
