/*
 * Shows the General tab of a torrent's details: name, hash, comment, creator, piece layout, file
 * count, size and save path. The hash comes from the fragment arguments or the activity intent.
 * setInfoVariables uses it to load the TorrentInfo record and, for torrent-file entries, to parse
 * the stored torrent file through LibTorrent into mTorrentFileDetails. onCreateView fills the
 * fields once, and setSizeFields rewrites only the file-count and size fields.
 * onFilePriorityChanged reruns the load and setSizeFields when selections change elsewhere, while
 * other entry types take their details from TorrentInfo once it has metadata.
 */
package com.valvivan.bittorrent;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvivan.bittorrent.libtorrent.LibTorrent;

import java.lang.reflect.Array;

/**
 * Implements the files-tab priority callback so the count and size fields can be recomputed after
 * selections change.
 */
public class TorrentDetailsGeneralFragment extends Fragment implements TorrentDetailsFilesFragment.OnFilePriorityChanged {
	public static final String FRAGMENT_TAG = "TorrentDetailsGeneralFragment";
	protected static final String TAG = "TorrentDetailsGeneralFragment";
	private String mHash;

	private final LibTorrent mLibTorrent = new LibTorrent();
	TorrentFile mTorrentFileDetails;
	TorrentInfo mTorrentInfo;
	TextView mTorrentName;
	TextView mTorrentComment;
	TextView mTorrentHash;
	TextView mTorrentPieces;
	TextView mTorrentSize;
	TextView mTorrentFiles;
	TextView mTorrentCreator;
	TextView mTorrentPath;
	/**
	 * Static, so every instance shares it and the view created last sets it.
	 */
	private static Typeface mTypefaceT;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.debug(TAG, "onCreate");
		// Arguments win and the intent's "hash" extra is the fallback, so mHash is null only if
		// neither holds one.
		if (getArguments() != null) {
			mHash = getArguments().getString("hash");
		} else {
			mHash = getActivity().getIntent().getStringExtra("hash");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Util.debug(TAG, "onCreateView");
		Configuration config = getResources().getConfiguration();
		// Screens whose smallest side is at least 600dp use the light Roboto face, and narrower
		// ones use the regular face.
		if (config.smallestScreenWidthDp >= 600) {
			mTypefaceT = Util.getTypefaceRobotoLight(getActivity());
		} else {
			mTypefaceT = Util.getTypefaceRobotoRegular(getActivity());
		}
		View v = inflater.inflate(R.layout.fragment_torrent_details_general,
				container, false);
		mTorrentName = (TextView) v.findViewById(R.id.general_torrent_name_value);
		mTorrentName.setTypeface(mTypefaceT);
		mTorrentComment = (TextView) v.findViewById(R.id.general_comment_value);
		mTorrentComment.setTypeface(mTypefaceT);
		mTorrentHash = (TextView) v.findViewById(R.id.general_hash_value);
		mTorrentHash.setTypeface(mTypefaceT);
		mTorrentPieces = (TextView) v.findViewById(R.id.general_pieces_value);
		mTorrentPieces.setTypeface(mTypefaceT);
		mTorrentSize = (TextView) v.findViewById(R.id.general_size_value);
		mTorrentSize.setTypeface(mTypefaceT);
		mTorrentFiles = (TextView) v
				.findViewById(R.id.general_files_selected_value);
		mTorrentFiles.setTypeface(mTypefaceT);
		mTorrentPath = (TextView) v.findViewById(R.id.general_save_to_value);
		mTorrentPath.setTypeface(mTypefaceT);
		mTorrentCreator = (TextView) v.findViewById(R.id.general_creator_value);
		mTorrentCreator.setTypeface(mTypefaceT);
		// Must run before any text is set, since every following line reads mTorrentInfo.
		setInfoVariables();

		mTorrentName.setText(mTorrentInfo.getName());
		mTorrentHash.setText(mTorrentInfo.getHash());
		if (mTorrentInfo.getType() == TorrentInfo.TYPE_TORRENT) {
			// A second parse attempt for torrent-file entries whose details came back null on the
			// first load.
			if (mTorrentFileDetails == null) {
				setInfoVariables();
			}
			// A file that still can't be parsed leaves these fields blank.
			if (mTorrentFileDetails != null) {
				mTorrentComment.setText(mTorrentFileDetails.getTorrentComment());
				mTorrentCreator.setText(mTorrentFileDetails.getTorrentCreator());
				setSizeFields();
				// Shown as the piece count, then " x ", then Util's size string for one piece's
				// length.
				mTorrentPieces.setText(mTorrentFileDetails.getNumPieces() + " x "
						+ Util.getSizeString(mTorrentFileDetails.getPieceLength()));
			}
		} else if (mTorrentInfo.hasMetadata()) {

			mTorrentComment.setText(mTorrentInfo.getComment());
			mTorrentCreator.setText(mTorrentInfo.getCreator());
			setSizeFields();
			mTorrentPieces.setText(mTorrentInfo.getNumPieces() + " x "
					+ Util.getSizeString(mTorrentInfo.getPieceSize()));

		}
		// Written for every entry type, with or without metadata.
		mTorrentPath
				.setText(Util.getSDcardPath(mTorrentInfo.getSavePath()));
		return v;
	}

	/*
	 * Get the size of the selected files according to a bit field (eg:
	 * 10011110). It represents which file is enabled and which is disabled
	 */
	private long getSelectedFileSize(String priorities) {
		// Sums the size of each file whose priority character is '1', and any other character
		// skips that file. For example, priorities "101" with sizes {10, 20, 30} give 40. When the
		// two lengths differ, the result stays 0.
		long result = 0;
		long[] sizes = mLibTorrent.GetTorrentFileSizes(Util
				.getTorrentFileInternalPath(mHash, getActivity()));
		if (Array.getLength(sizes) == priorities.length()) {
			for (int i = 0; i < Array.getLength(sizes); i++) {
				if (Character.toString(priorities.charAt(i)).equals("1")) {
					result += sizes[i];
				}
			}
		}
		return result;
	}

	private void setInfoVariables() {
		// Reloads the record on each call so callers see its current state. mTorrentFileDetails is
		// only replaced for torrent-file entries and otherwise keeps its earlier value.
		mTorrentInfo = TorrentInfo.getTorrentInfo(getActivity(), mHash);
		if (mTorrentInfo.getType() == TorrentInfo.TYPE_TORRENT) {
			mTorrentFileDetails = mLibTorrent.GetTorrentDetails(Util
					.getTorrentFileInternalPath(mHash, getActivity()));
		}
	}
	
	private void setSizeFields()
	{
		if (mTorrentInfo.getType() == TorrentInfo.TYPE_TORRENT) {
			// A torrent file that can't be parsed has no sizes to show.
			if (mTorrentFileDetails == null)
				return;
			// A null selection count, or one equal to the file count, shows plain totals.
			// Otherwise both fields read "selected (of-selected text, then total)", e.g. 3 of 5
			// files.
			if (mTorrentInfo.getNumFilesSelected() != null && mTorrentInfo.getNumFilesSelected().intValue() != mTorrentFileDetails
			.getNumFiles()) {
				mTorrentFiles.setText(mTorrentInfo.getNumFilesSelected() + " ("
						+ getResources().getString(R.string.add_of_selected)
						+ mTorrentFileDetails.getNumFiles() + ")");
				mTorrentSize.setText(Util
						.getSizeString(getSelectedFileSize(mTorrentInfo
								.getFilePriorityString()))
						+ " ("
						+ getResources().getString(R.string.add_of_selected)
						+ Util.getSizeString(mTorrentFileDetails.getTotalSize())
						+ ")");
			} else {
				mTorrentFiles.setText("" + mTorrentFileDetails.getNumFiles());
				mTorrentSize.setText(Util.getSizeString(mTorrentFileDetails
						.getTotalSize()));
			}
		} else if (mTorrentInfo.hasMetadata()) {
			
			mTorrentFiles.setText("" + mTorrentInfo.getNumFiles());
			mTorrentSize.setText(Util.getSizeString(mTorrentInfo
					.getTotalSize()));
		}
	}
	
	@Override
	public void onFilePriorityChanged(String priorityString) {
		// The passed string is not used, because setSizeFields reads the priorities back from the
		// reloaded TorrentInfo.
		setInfoVariables();
		setSizeFields();
	}

}
