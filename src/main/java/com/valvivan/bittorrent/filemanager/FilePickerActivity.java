/*
 * Hosts the FilePicker fragment and keeps the folder path it reports in mCurrentPath. The back key
 * and the action-bar "Up" item both work out the parent folder from that path and pass it to the
 * fragment through FilePickerBackKeyListener. At "/" the Up item is hidden and the back key falls
 * through to default handling. The home button returns to TorrentListFragmentActivity.
 */
package com.valvivan.bittorrent.filemanager;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.valvivan.bittorrent.PrefUtils;
import com.valvivan.bittorrent.R;
import com.valvivan.bittorrent.TorrentListFragmentActivity;
import com.valvivan.bittorrent.Util;

public class FilePickerActivity extends Activity implements
		FilePicker.OnFolderChangedListener {

	public static final String KEY_PATH = "path_key";
	private static final String TAG = "FilePickerActivity";
	private String mCurrentPath;
	private FilePickerBackKeyListener mBackKeyListener;

	private final static int MENU_ITEM_UP = 0;

	private MenuItem itemUpDir;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTheme(PrefUtils.getTheme(this));
		setContentView(R.layout.file_picker_container);

		FilePicker fileListFragment = null;

		// On first creation the fragment is added under FRAGMENT_TAG. After recreation the
		// framework restores the fragment, so it is found again by that same tag.
		if (savedInstanceState == null) {
			mCurrentPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			// Create the file list fragment
			fileListFragment = new FilePicker();
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.add(R.id.file_picker_layout_container,
					fileListFragment, FilePicker.FRAGMENT_TAG);
			fragmentTransaction.commit();
			mBackKeyListener = fileListFragment;

		} else {
			mCurrentPath = savedInstanceState.getString(KEY_PATH);
			mBackKeyListener = (FilePickerBackKeyListener) getFragmentManager()
					.findFragmentByTag(FilePicker.FRAGMENT_TAG);
		}

		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_PATH, mCurrentPath);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is consumed only when there is a parent folder; at "/" getUpFolder returns null and
		// the default back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && getUpFolder() != null) {
			mBackKeyListener.onBackKeyPressed(getUpFolder());
			result = true;
		} else {
			// Let the parent handle the key
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Called by the fragment after every refresh, so the path, the Up item and the subtitle always
	 * follow the listed folder.
	 */
	@Override
	public void onFolderChanged(String currentPath) {
		// Set the new path
		mCurrentPath = currentPath;
		setActionBarItemVisibility();
		getActionBar().setSubtitle(Util.getSDcardPath(mCurrentPath));
	}

	/**
	 * From the current full path, get the folder listed one level up
	 * 
	 * @return Previous folder, null if current folder is root
	 */
	private String getUpFolder() {
		String backFolder = null;

		if (!mCurrentPath.equals("/")) {
			if (mCurrentPath.lastIndexOf("/") == 0)
				backFolder = mCurrentPath.substring(0, mCurrentPath
						.lastIndexOf("/") + 1);
			else
				backFolder = mCurrentPath.substring(0, mCurrentPath
						.lastIndexOf("/"));
		}

		return backFolder;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item id MENU_ITEM_UP, order 1, always shown on the action bar.
		itemUpDir = menu.add(0, MENU_ITEM_UP, 1, getString(R.string.bar_up));
		itemUpDir.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// The menu can be created after the first folder-change callback, so visibility is applied
		// here as well; the null check in setActionBarItemVisibility covers callbacks that arrive
		// before the menu exists.
		setActionBarItemVisibility();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			// CLEAR_TOP brings an existing list activity to the front and closes the activities
			// above it, rather than stacking a new copy.
			Intent homeIntent = new Intent(this, TorrentListFragmentActivity.class);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(homeIntent);
			break;

		case MENU_ITEM_UP:
			if (getUpFolder() != null) {
				mBackKeyListener.onBackKeyPressed(getUpFolder());
			}
			break;

		}
		// Every item is reported as handled, including ids matched by neither case.
		return true;
	}

	private void setActionBarItemVisibility() {
		if (itemUpDir != null) {
			if (mCurrentPath.equals("/"))
				itemUpDir.setVisible(false);
			else
				itemUpDir.setVisible(true);
		}
	}

}
