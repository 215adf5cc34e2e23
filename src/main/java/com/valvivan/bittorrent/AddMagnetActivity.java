/*
 * Shows a small dialog-styled window that asks whether to add the magnet link the activity was
 * opened with. onCreate parses the intent's URI into a MagnetLink, shows its display name and
 * keeps its info hash in mHash, which onClick later reads. On OK, a link with no hash or a hash
 * already in the database gets a MagnetDialog. Otherwise onClick stores a new row in the
 * "torrents" table under a new tid and opens the torrent list. Cancel finishes the activity.
 */
package com.valvivan.bittorrent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class AddMagnetActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "AddMagnetActivity";
	private static final String MAGNET_FRAGMENT_TAG = "MagnetDialog";

	/**
	 * Parsed from the intent data in onCreate and null when the intent carries no URI; onClick
	 * reads it only after mHash is non-null, and mHash is only ever taken from it.
	 */
	MagnetLink mMagnetLink;
	/**
	 * Info hash of the link, null when there is no link or the link has none; onClick treats null
	 * as an invalid magnet.
	 */
	String mHash;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the inflated layout and its views pick it up.
		setTheme(PrefUtils.getDialogActivityTheme(this));

		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.magnet_add_dialog_title);

		final TextView mNameValue = (TextView) findViewById(R.id.add_magnet_name_value);
		final Button addMagnet = (Button) findViewById(R.id.add_magnet_ok);
		final Button cancelMagnet = (Button) findViewById(R.id.add_magnet_cancel);

		ImageView magnetIcon = (ImageView) findViewById(R.id.icon);
		magnetIcon.setImageDrawable(getResources().getDrawable(PrefUtils.getDrawableRes(this, "ic_action_add")));

		String mLink = getIntent().getDataString();
		Util.debug(TAG, "mLink" + mLink);
		// Get magnet URI

		Uri linkURI = getIntent().getData();
		if (linkURI != null) {
			mMagnetLink = MagnetLink.getMagnet(linkURI);
		}

		// Set dialog text info
		if (mMagnetLink != null) {
			mNameValue.setText(mMagnetLink.getDisplayName());
			mHash = mMagnetLink.getHash();
			// A link without a hash is reported as soon as the window opens. The buttons still get
			// their listeners below, so pressing OK shows the same dialog again.
			if (mHash == null) {
				DialogFragment newFragment = MagnetDialog.newInstance(R.string.dialog_torrent_not_added_title,
						R.string.dialog_invalid_magnet_link);
				newFragment.show(getFragmentManager(), MAGNET_FRAGMENT_TAG);
			}
		}

		addMagnet.setOnClickListener(this);
		cancelMagnet.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.add_magnet_ok) {

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// The tid counter works as follows: read the last used value, add one, and wrap to 0
			// once it passes PREF_TID_MAX. For example, a stored PREF_TID_MAX becomes 0. The new
			// value is saved only after a successful insert, so a failed insert reuses the same
			// number next time.
			int mTID = preferences.getInt("pref_tid", TorrentPreferenceActivity.PREF_TID_DEFAULT);
			mTID++;
			if (mTID > TorrentPreferenceActivity.PREF_TID_MAX) {
				mTID = 0;
			}
			// Without a link or its hash there is nothing to store: the invalid-link dialog again.
			// Duplicates are detected by info hash; an existing torrent gets a dialog instead of a
			// second row.
			if (mHash == null) {
				DialogFragment newFragment = MagnetDialog.newInstance(R.string.dialog_torrent_not_added_title,
						R.string.dialog_invalid_magnet_link);
				newFragment.show(getFragmentManager(), MAGNET_FRAGMENT_TAG);

			} else if (TorrentSQLHelper.torrentExists(mHash, this)) {
				DialogFragment newFragment = MagnetDialog.newInstance(R.string.dialog_torrent_not_added_title,
						R.string.dialog_torrent_exists_msg);
				newFragment.show(getFragmentManager(), MAGNET_FRAGMENT_TAG);

			} else {
				TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(this);
				SQLiteDatabase db = torrentsDB.getWritableDatabase();

				try {

					ContentValues values = new ContentValues();
					values.put("name", mMagnetLink.getDisplayName());
					values.put("hash_info", mHash);
					values.put("state", TorrentInfo.STATE_ACTIVE);
					// We need to know where to store downloaded file, also add
					// default value.
					values.put("save_path",
							preferences.getString("download_folder", Util.getDefaultDownloadPath()));
					values.put("type", TorrentInfo.TYPE_MAGNET);
					values.put("tid", mTID);
					values.put("uri", mMagnetLink.getLink());

					values.put("has_metadata", TorrentInfo.METADATA_FALSE);

					// insertOrThrow reports failure by exception instead of returning -1, which is
					// what routes it to the catch below.
					db.insertOrThrow("torrents", null, values);
					// commit writes synchronously, so the counter is persisted before the list
					// opens.
					preferences.edit().putInt("pref_tid", mTID).commit();

				} catch (SQLiteException sqle) {
					Log.w(TAG, "Error while opening database", sqle);
					// The window stays open and tells the user the magnet was not stored.
					Toast.makeText(this, R.string.dialog_torrent_not_added_title, Toast.LENGTH_LONG).show();
					return;
				}

				Log.w(TAG, "MAGNET SAVED TO DB");
				// Only a stored magnet opens the list; CLEAR_TOP removes activities above an
				// existing list instance.
				Intent i = new Intent(this, TorrentListFragmentActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		}
		// A separate check rather than an else; the two ids differ, so at most one branch runs per
		// click.
		if (view.getId() == R.id.add_magnet_cancel) {
			finish();
		}
	}

	/**
	 * A titled message dialog whose strings live in the fragment arguments, so a recreated
	 * fragment still shows them.
	 */
	public static class MagnetDialog extends DialogFragment {

		private static final String KEY_TITLE = "title_key";
		private static final String KEY_MESSAGE = "msg_key";

		/**
		 * Both parameters are string resource ids, not text.
		 */
		public static MagnetDialog newInstance(int title, int messageId) {
			MagnetDialog frag = new MagnetDialog();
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

			// The layout is chosen through PrefUtils by name, so it follows the current theme.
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
							// OK leads to the torrent list the same way a stored magnet does,
							// clearing activities above an existing list.
							Intent i = new Intent(getActivity(), TorrentListFragmentActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
					}).create();
		}
	}

}
