/*
 * A stateless fragment that just inflates the combined general-and-status details layout and
 * writes a debug log line; it adds no other behaviour.
 */
package com.valvivan.bittorrent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TorrentDetailsGeneralAndStatusFragment extends Fragment {
	public static final String FRAGMENT_TAG = "TorrentDetailsGeneralAndStatusFragment";

	private static final String TAG = FRAGMENT_TAG;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Util.debug(TAG, "onCreateView");

		return inflater.inflate(R.layout.fragment_torrent_details_general_status, container, false);
	}

}
