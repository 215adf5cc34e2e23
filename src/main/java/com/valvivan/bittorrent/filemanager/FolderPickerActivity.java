/*
 * Hosts a FolderPicker fragment in which the user browses folders, creates new ones and saves the
 * chosen folder as the "download_folder" preference before the activity finishes. Folder changes
 * come in through onFolderChanged, which records mCurrentPath, updates the action bar subtitle and
 * sets which menu items are visible. Moving to another folder goes the other way: the parent or
 * current path is handed to the fragment as a FolderPickerBackKeyListener. mCurrentPath is the
 * shared state. It starts at the external storage directory, survives recreation through the saved
 * bundle under KEY_PATH, and drives getUpFolder, item visibility and the path given to
 * CreateFolderDialog.
 */
package com.valvivan.bittorrent.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valvivan.bittorrent.R;
import com.valvivan.bittorrent.Util;

import java.io.File;
import java.util.HashSet;

public class FolderPickerActivity extends Activity implements FolderPicker.OnFolderChangedListener {

	/**
	 * Path of the folder now shown; both branches of onCreate set it, and onFolderChanged replaces
	 * it.
	 */
	private String mCurrentPath;

	public static final String KEY_PATH = "path_key";

	/**
	 * Fragment that receives navigation requests; after recreation it is looked up again by its
	 * "FolderPicker" tag.
	 */
	private FolderPickerBackKeyListener mBackKeyListener;

	private static final String TAG = "FolderPickerActivity";

	private MenuItem itemSelectDir, itemCreateDir, itemUpDir;

	private static final int MENU_ITEM_UP = 0;
	private static final int MENU_ITEM_SELECT = 1;
	private static final int MENU_ITEM_CREATE = 2;



	private HashSet<String> storageSet;

	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_picker_container);


		storageSet = Util.getStorageSet();

		for (String s: storageSet) Util.debug(TAG, s);

		// The fragment is added only on a fresh start, because on recreation the fragment manager
		// restores it and a second add would stack another picker.
		if (savedInstanceState == null) {

			mCurrentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			
			FolderPicker folderListFragment = new FolderPicker();
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			fragmentTransaction.add(R.id.file_picker_layout_container, folderListFragment, "FolderPicker");
			fragmentTransaction.commit();

			mBackKeyListener = folderListFragment;

		}
		else {
			// Reads back the path written by onSaveInstanceState.
			mCurrentPath = savedInstanceState.getString(KEY_PATH);
			mBackKeyListener = (FolderPickerBackKeyListener) getFragmentManager().findFragmentByTag("FolderPicker");
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_PATH, mCurrentPath);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		// Back moves up one level only while a parent exists and the current folder is not the
		// external storage root. Both paths are compared with a leading "/mnt" removed, so
		// "/mnt/sdcard" matches "/sdcard"; otherwise the default key handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (getUpFolder() != null) 
				&& (!getCurrentPathWithoutMnt().equals(getExternalStorageDirWithoutMnt()))) {
			mBackKeyListener.onBackKeyPressed(getUpFolder());
			result = true;
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}

		return(result);
	}

	@Override
	public void onFolderChanged(String path) {

		mCurrentPath = path;

		// Only a leading "/mnt/" is removed for display, e.g. "/mnt/sdcard/Download" shows as
		// "/sdcard/Download", while "/mnt" alone is shown unchanged.
		if (mCurrentPath.indexOf("/mnt/") == 0){
			getActionBar().setSubtitle(mCurrentPath.replaceFirst("/mnt", ""));
		}
		else {
			getActionBar().setSubtitle(mCurrentPath);
		}
		
		// The menu may not exist yet; in that case the call does nothing and onCreateOptionsMenu
		// applies the visibility later.
		setActionBarItemVisibility();
	}

	/**
	 * Parent path, or null at "/": "/sdcard" gives "/" (the slash is kept for a child of root),
	 * and "/sdcard/Download" gives "/sdcard".
	 */
	private String getUpFolder() {
		String result = null;

		Util.debug(TAG, "mCurrentPath: " + mCurrentPath);

		if (!mCurrentPath.equals("/")) {
			if (mCurrentPath.lastIndexOf("/") == 0) {
				result = mCurrentPath.substring(0, mCurrentPath.lastIndexOf("/") + 1);
			}
			else {
				result = mCurrentPath.substring(0, mCurrentPath.lastIndexOf("/"));
			}
		}

		return (result);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		// The third argument is the display order, so the items appear as New folder (1), Up (2),
		// Select (3) whatever order they are added in.
		itemSelectDir = menu.add(Menu.NONE, MENU_ITEM_SELECT, 3, getString(R.string.bar_select));
		itemSelectDir.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		itemCreateDir = menu.add(Menu.NONE, MENU_ITEM_CREATE, 1, getString(R.string.bar_new_folder));
		itemCreateDir.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		itemUpDir = menu.add(Menu.NONE, MENU_ITEM_UP, 2, getString(R.string.bar_up));
		itemUpDir.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		setActionBarItemVisibility();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()) {
		case MENU_ITEM_UP:
			// Up does nothing at "/", where getUpFolder is null; unlike the back key, it may go
			// above the external storage root.
			if (getUpFolder() != null) {
				mBackKeyListener.onBackKeyPressed(getUpFolder());
			}
			break;
		case MENU_ITEM_SELECT:

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();

			// Stores the path as it stands, including any "/mnt" prefix, then closes the picker.
			editor.putString("download_folder", mCurrentPath);
			editor.commit();
			finish();
			break;
		case MENU_ITEM_CREATE:
			// The path travels in the fragment arguments, so the dialog still has it after being
			// recreated.
			DialogFragment newFragment = CreateFolderDialog.newInstance(mCurrentPath);

			newFragment.show(getFragmentManager(), CreateFolderDialog.DIALOG_FRAGMENT_TAG);
			break;
		}

		return true;
	}

	private void setActionBarItemVisibility() {
		// Skipped until onCreateOptionsMenu has created all three items.
		if (itemUpDir != null && itemCreateDir != null && itemSelectDir != null) {

			if (mCurrentPath.equals("/")) {
				itemUpDir.setVisible(false);
				itemSelectDir.setVisible(false);
				itemCreateDir.setVisible(false);
			} else {
				itemUpDir.setVisible(true);

				// Selecting is only offered outside of system directories.
				boolean isSelectable = !(mCurrentPath.equals("/") || 
						mCurrentPath.equals("/storage") ||
						mCurrentPath.equals("/mnt") ||
						mCurrentPath.startsWith("/acct") ||
						mCurrentPath.startsWith("/cache") ||
						mCurrentPath.startsWith("/config") ||
						mCurrentPath.startsWith("/data") ||
						mCurrentPath.startsWith("/dev") ||
						mCurrentPath.startsWith("/etc") ||
						mCurrentPath.startsWith("/proc") ||
						mCurrentPath.startsWith("/root") ||
						mCurrentPath.startsWith("/sbin") ||
						mCurrentPath.startsWith("/sys") ||
						mCurrentPath.startsWith("/system") ||
						mCurrentPath.startsWith("/vendor"));


				// Exact matches exclude only "/", "/storage" and "/mnt" themselves, so
				// "/storage/emulated/0" stays selectable; the others are prefix tests, so
				// "/database" is excluded too.
				if (isSelectable) {
					itemSelectDir.setVisible(true);
				}
				else {
					itemSelectDir.setVisible(false);
				}

				itemCreateDir.setVisible(true);

			}
		}
	}
	
	/**
	 * Both this helper and the next strip one leading "/mnt" so that onKeyDown compares mount
	 * aliases equally.
	 */
	private String getExternalStorageDirWithoutMnt(){
		String result = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		if (result.indexOf("/mnt/") == 0) {
			result = result.replaceFirst("/mnt", "");
		}
		
		return(result);
	}
	
	private String getCurrentPathWithoutMnt(){
		String result = mCurrentPath;
		
		if (result.indexOf("/mnt/") == 0) {
			result = result.replaceFirst("/mnt", "");
		}
		
		return(result);
	}

	/**
	 * Asks for a folder name and creates that folder inside the path given to newInstance, then
	 * asks the picker to reload that path.
	 */
	public static class CreateFolderDialog extends DialogFragment {

		public static final String DIALOG_FRAGMENT_TAG = "FolderPickerActivity.CreateFolderDialog";

		private static final String KEY_CURR_PATH = "curr_path"; 

		private AlertDialog mDialog;

		public static CreateFolderDialog newInstance(String path) {

			CreateFolderDialog frag = new CreateFolderDialog();
			Bundle args = new Bundle();

			args.putString(KEY_CURR_PATH, path);
			frag.setArguments(args);

			return(frag);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Taken from the arguments rather than from the activity field, so it is still
			// available after restore.
			final String mCurrentPath = getArguments().getString(KEY_CURR_PATH);

			final View mDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.create_folder_dialog, null);
			final EditText txtFolderName = (EditText) mDialogView.findViewById(R.id.dialog_new_folder_edit);
			txtFolderName.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// OK is enabled only when the name contains a non-whitespace character;
					// mDialog is already assigned by the time the user types.
					if (s.toString().trim().length() > 0) {
						mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					}
					else {
						mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					}
				}
			});

			mDialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_create_folder)
			.setView(mDialogView)
			.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					// The name is used untrimmed, so leading and trailing spaces become part of
					// the folder name.
					File newFolder = new File(mCurrentPath + "/" + txtFolderName.getText());
					// mkdir creates a single level and returns false if the folder already exists
					// or cannot be created.
					boolean mCreateSuccess = newFolder.mkdir(); 


					FolderPickerBackKeyListener mBackKeyListener = 
							(FolderPickerBackKeyListener) getFragmentManager().findFragmentByTag("FolderPicker");


					// Navigating to the same folder makes the picker show it again, so a new
					// folder appears whether or not creation succeeded.
					mBackKeyListener.onBackKeyPressed(mCurrentPath);

					if (mCreateSuccess) {
						Toast.makeText(getActivity(), getString(R.string.dialog_folder_created), Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(getActivity(), getString(R.string.dialog_folder_cant_create), Toast.LENGTH_LONG).show();
					}

				}
			}
					)
					.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}
					).create();

			return (mDialog);
		}

		@Override
		public void onStart() {
			super.onStart();

			// The dialog's buttons exist only once it is shown, so OK is disabled here rather than
			// in onCreateDialog; the name field starts empty.
			mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		}

	}

}
