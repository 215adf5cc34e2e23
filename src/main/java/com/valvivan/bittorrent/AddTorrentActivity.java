package com.valvivan.bittorrent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvivan.bittorrent.libtorrent.LibTorrent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Resolves a torrent file path from the intent and validates it with LibTorrent, retrying as gzip.
 * It then shows the pager fragment, or an error dialog that finishes the activity.
 */
public class AddTorrentActivity extends FragmentActivity {
	private final LibTorrent mLibTorrent = new LibTorrent();
	private static final String TAG = "AddTorrentActivity";
	private static final String DIALOG_FRAGMENT_TAG = "AddTorrentActivity.TorrentDialog";
	public static final String TORRENT_PATH_KEY = "path";
	private static final String SCHEME_FILE = "file";
	private static final String SCHEME_CONTENT = "content";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// An IllegalStateException from super.onCreate is only logged; creation continues.
		try {
			super.onCreate(savedInstanceState);
		} catch (IllegalStateException e) {
			Log.v(TAG, "fragment added IllegalStateException");
		}

		String mPath;
		boolean mFileInvalid;

		setTheme(PrefUtils.getTheme(this));

		Bundle extras = getIntent().getExtras();
		Util.debug(TAG, "in:" + getIntent());
		Util.debug(TAG, "in e:" + getIntent().getExtras());

		// Get torrent path

		if (extras != null) {
			// Path order: the "path" extra, then the intent data: a content URI is resolved
			// through the provider and any other scheme uses the data path, as without extras.
			mPath = extras.getString(TORRENT_PATH_KEY);
			if (mPath == null) {
				mPath = SCHEME_CONTENT.equals(getIntent().getScheme()) ? convertUriToPath(getIntent().getData())
						: getIntent().getData().getPath();
			}
		} else if (getIntent().getScheme().equals(SCHEME_CONTENT))

		{
			mPath = convertUriToPath(getIntent().getData());
		} else {

			mPath = getIntent().getData().getPath();
		}

		// Check if chosen file is a valid torrent

		setContentView(R.layout.add_torrent_container);

		// No path (the provider gave neither a file nor its content) is an invalid file. A null
		// name means LibTorrent could not read the file, so it is tried once more as a gzipped
		// torrent.
		if (mPath == null) {
			mFileInvalid = true;
		} else if (mLibTorrent.GetTorrentName(mPath) == null) {
			mFileInvalid = true;
			File iFile = new File(mPath);
			InputStream inStream = null;
			OutputStream outStream = null;

			// Try to unpack the file as a gzipped torrent
			try {
				Util.debug(TAG, "iFile" + iFile);
				inStream = new FileInputStream(iFile);
				Util.debug(TAG, "before gzipInputStream ");
				InputStream gzipInputStream = new GZIPInputStream(inStream);
				Util.debug(TAG, "gzipInputStream " + gzipInputStream);
				// The unpacked copy goes to an internal temp file named "unpacked_" plus the
				// file's name, never the file being read (a provider's content is copied to the
				// temp folder under its own name); mPath switches to it only if it parses.
				String tempFile = Util.getTempFileInternalPath(this, "unpacked_" + iFile.getName());
				Util.debug(TAG, "tempFile" + tempFile);
				outStream = new FileOutputStream(new File(tempFile));
				byte[] buf = new byte[1024];
				int len;
				while ((len = gzipInputStream.read(buf)) > 0) {
					outStream.write(buf, 0, len);
				}
				inStream.close();
				gzipInputStream.close();
				outStream.flush();
				outStream.close();

				// is temp torrent valid?
				if (mLibTorrent.GetTorrentName(tempFile) == null) {
					mFileInvalid = true;
				} else {
					mFileInvalid = false;
					mPath = tempFile;
				}

			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				// Also closes the streams when reading or unpacking stopped half way.
				try {
					if (inStream != null)
						inStream.close();
					if (outStream != null)
						outStream.close();
				} catch (IOException e) {
				}
			}

		} else {
			mFileInvalid = false;
		}

		if (mFileInvalid) {

			DialogFragment newFragment = TorrentDialog.newInstance(R.string.dialog_torrent_not_added_title,
					R.string.dialog_invalid_torrent_file);
			newFragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);

		} else {
			// Manipulate fragments
			if (savedInstanceState == null) {
				AddTorrentPagerFragment addTorrentPagerFragment = new AddTorrentPagerFragment();
				Bundle args = new Bundle();
				args.putString(TORRENT_PATH_KEY, mPath);
				addTorrentPagerFragment.setArguments(args);
				// The path is also put into the intent so AddTorrentFragment can read it when it
				// has no arguments.
				getIntent().putExtra(TORRENT_PATH_KEY, mPath);
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.add(R.id.add_torrent_layout_container, addTorrentPagerFragment,
						"AddTorrentPager");

				fragmentTransaction.commit();
			}
		}
	}

	/**
	 * Prefers the provider's "_data" column as a direct path. Otherwise it copies the content into
	 * a temp file named from "_display_name". Returns null when neither is available.
	 */
	protected String convertUriToPath(Uri uri) {
		Util.debug(TAG, "Uri: " + uri);

		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		cursor.moveToFirst();
		String path = null;
		String name = null;

		Util.debug(TAG, " column count: " + cursor.getColumnCount());
		for (int i = 0; i < cursor.getColumnCount(); i++) {

			Util.debug(TAG, "column: " + cursor.getColumnName(i) + "   value: " + cursor.getString(i));

			if (cursor.getColumnName(i).equals("_data")) {
				path = cursor.getString(i);
			}
			if (cursor.getColumnName(i).equals("_display_name")) {
				name = cursor.getString(i);
				if (name != null) {
					// Only the last segment of the display name is kept, and empty, "." and ".."
					// are rejected, so the temp file stays inside the temp directory.
					name = new File(name).getName();
					if (name.length() == 0 || name.equals(".") || name.equals("..")) {
						name = null;
					}
				}
			}

		}

		// No direct file path: copy the content into an internal temp file
		if (path == null && name != null) {
			String newPath = Util.getTempFileInternalPath(this, name);
			Util.debug(TAG, "get file from InputStream: " + newPath);

			InputStream is = null;
			FileOutputStream os = null;
			try {
				is = getContentResolver().openInputStream(uri);
				os = new FileOutputStream(newPath);
				byte[] buffer = new byte[4096]; // or other buffer size
				int count;
				
				while ((count = is.read(buffer)) > 0) {
					os.write(buffer, 0, count);
				}
				os.close();
				is.close();
				path = newPath;
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				// A failed copy leaves path null, so the caller shows the invalid file dialog.
				try {
					if (is != null)
						is.close();
					if (os != null)
						os.close();
				} catch (IOException e) {
				}
			}
		}
		cursor.close();
		return path;
	}

	public static class TorrentDialog extends DialogFragment {

		private static final String KEY_TITLE = "title_key";
		private static final String KEY_MESSAGE = "msg_key";

		public static TorrentDialog newInstance(int title, int messageId) {
			TorrentDialog frag = new TorrentDialog();
			Bundle args = new Bundle();
			args.putInt(KEY_TITLE, title);
			args.putInt(KEY_MESSAGE, messageId);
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
					.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							getActivity().finish();
						}
					}).create();
		}
	}

}
