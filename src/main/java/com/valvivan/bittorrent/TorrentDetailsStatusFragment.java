/*
 * Shows the live status of one torrent on a details screen: progress, speeds, peers, seeds, sizes,
 * status, state and ETA. The torrent hash is fixed in onCreate. onCreateView builds the views and
 * fills them from the database row. After that, two callbacks keep them current: onStateReceived
 * with live TorrentStatus snapshots, and onStateChanged when the torrent's state changes. When a
 * torrent is stopped or no live status is given, the fragment shows the stored progress and
 * downloaded size, with zero speeds, default peer counts and no ETA, through
 * setTextForStoppedTorrent.
 */
package com.valvivan.bittorrent;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TorrentDetailsStatusFragment extends Fragment
    implements TorrentDetailsPagerFragment.OnTorrentStatusReceived,
    TorrentDetailsActivity.OnTorrentStateChanged {
  protected static final String TAG = "TorrentDetailsStatusFragment";
  public static final String FRAGMENT_TAG = "TorrentDetailsStatusFragment";
  private String mHash;

  private TextView detailsProgress;
  private TextView detailsDownSpeed;
  private TextView detailsUpSpeed;
  private TextView detailsStatus;
  private TextView detailsState;
  private TextView detailsSeeds;
  private TextView detailsPeers;
  private TextView detailsDownloaded;
  private TextView detailsUploaded;
  private TextView detailsETA;
  private TextView detailsETALabel;
  /**
   * Static, so every instance shares these two faces; each onCreateView reassigns both from the
   * current screen width.
   */
  private static Typeface mTypefaceT;
  private static Typeface mTypefaceM;

  /**
   * Shown for peers and seeds when nothing is live, in the same "count (list)" form that
   * onStateReceived uses.
   */
  private static final String DEFAULT_PEERS_STRING = "0 (0)";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Arguments take priority over the host activity's intent; both are read under the key "hash".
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
    View v = inflater.inflate(R.layout.fragment_torrent_details_status,
        container,false);

    Configuration config = getResources().getConfiguration();
    // A smallest width of 600dp or more picks the light and thin faces; narrower screens use
    // regular for both. mTypefaceM is applied only to the progress figure.
    if (config.smallestScreenWidthDp >= 600) {
      mTypefaceT = Util.getTypefaceRobotoLight(getActivity());
      mTypefaceM = Util.getTypefaceRobotoThin(getActivity());
    } else {
      mTypefaceT = Util.getTypefaceRobotoRegular(getActivity());
      mTypefaceM = Util.getTypefaceRobotoRegular(getActivity());
    }

    detailsProgress = (TextView) v.findViewById(R.id.status_progress_value);
    detailsProgress.setTypeface(mTypefaceM);
    detailsDownSpeed = (TextView) v.findViewById(R.id.status_down_speed_value);
    detailsDownSpeed.setTypeface(mTypefaceT);
    detailsUpSpeed = (TextView) v.findViewById(R.id.status_up_speed_value);
    detailsUpSpeed.setTypeface(mTypefaceT);
    detailsStatus = (TextView) v.findViewById(R.id.status_status_value);
    detailsStatus.setTypeface(mTypefaceT);
    detailsState = (TextView) v.findViewById(R.id.status_state_value);
    detailsState.setTypeface(mTypefaceT);
    detailsSeeds = (TextView) v.findViewById(R.id.status_seeds_value);
    detailsSeeds.setTypeface(mTypefaceT);
    detailsPeers = (TextView) v.findViewById(R.id.status_peers_value);
    detailsPeers.setTypeface(mTypefaceT);
    detailsDownloaded = (TextView) v.findViewById(R.id.status_downloaded_size_value);
    detailsDownloaded.setTypeface(mTypefaceT);
    detailsUploaded = (TextView) v.findViewById(R.id.status_uploaded_size_value);
    detailsUploaded.setTypeface(mTypefaceT);
    detailsETA = (TextView) v.findViewById(R.id.status_eta_value);
    detailsETA.setTypeface(mTypefaceT);
    detailsETALabel = (TextView) v.findViewById(R.id.status_eta_label);

    // The stored state is used as an index into R.array.torrent_state, so it must fall inside that
    // array.
    TorrentInfo torrentInfo = TorrentInfo.getTorrentInfo(getActivity(), mHash);
    detailsState.setText(getResources()
        .getStringArray(R.array.torrent_state)[torrentInfo.getState()]
        .toUpperCase());
    // Only a stopped torrent gets values here; for other states the fields keep their layout text
    // until onStateReceived runs.
    if (torrentInfo.getState() == TorrentInfo.STATE_STOPPED) {
      detailsProgress.setText(((int) (torrentInfo.getProgress() * 100) + "%"));
      setTextForStoppedTorrent();
      detailsDownloaded.setText(Util.getSizeString(torrentInfo.getDownloadedSize()));
      detailsETA.setVisibility(View.INVISIBLE);
      detailsETALabel.setVisibility(View.INVISIBLE);
    }

    // Needed so that onCreateOptionsMenu is called for this fragment.
    setHasOptionsMenu(true);

    return v;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
    super.onCreateOptionsMenu(menu,inflater);
    // Whatever fragment is registered under this tag is cast to AddTorrentMenuChange, so it must
    // implement that interface; when no such fragment exists, nothing happens.
    AddTorrentMenuChange filesFragment = (AddTorrentMenuChange) getActivity().getSupportFragmentManager()
        .findFragmentByTag("TorrentDetailsFilesFragment");
    if (filesFragment != null) {
      filesFragment.menuChange();
    }
  }

  @Override
  public void onStateReceived(TorrentStatus state) {
    if (state != null) {
      // progress is a fraction that is truncated, not rounded: 0.456 becomes 45, shown as "45%".
      detailsProgress.setText((int)(state.progress * 100) + "%");
      detailsDownSpeed.setText(Util.getSpeedString(state.downloadRate));
      detailsUpSpeed.setText(Util.getSpeedString(state.uploadRate));
      detailsStatus.setText(getResources()
          .getStringArray(R.array.torrent_status)
          [state.getStatus()].toUpperCase());
      // Shown as the connected count, then the listed count in brackets: 5 and 40 give "5 (40)".
      detailsPeers.setText(state.numPeers + " (" + state.listPeers + ")");
      detailsSeeds.setText(state.numSeeds + " (" + state.listSeeds + ")");
      detailsDownloaded.setText(Util.getSizeString(state.totalWantedDone));
      detailsUploaded.setText(Util.getSizeString(state.allTimeUpload));
      // Status 3 is downloading: only then is an ETA shown
      if (state.getStatus() == TorrentStatus.STATUS_DOWNLOADING) {
        detailsETA.setVisibility(View.VISIBLE);
        detailsETALabel.setVisibility(View.VISIBLE);
        // The ETA is derived from progress, total wanted bytes and the current download rate.
        detailsETA.setText(
            Util.getETAString(
                Util.getETA(
                    state.progress, state.totalWanted, state.downloadRate
                )
            )
        );
      } else {
        detailsETA.setVisibility(View.INVISIBLE);
        detailsETALabel.setVisibility(View.INVISIBLE);
      }
    } else {
      // With no live snapshot, the database row is shown as it would be for a stopped torrent.
      TorrentInfo torrentInfo = TorrentInfo.getTorrentInfo(getActivity(), mHash);
      detailsProgress.setText(((int) (torrentInfo.getProgress() * 100) + "%"));
      setTextForStoppedTorrent();
      detailsDownloaded.setText("");
      detailsUploaded.setText("");
      detailsDownloaded.setText(Util.getSizeString(torrentInfo.getDownloadedSize()));
    }
  }

  @Override
  public void onStateChanged(int state) {
    // The state label is read from the database row, while the stopped branch follows the state
    // value passed in.
    TorrentInfo torrentInfo = TorrentInfo.getTorrentInfo(getActivity(), mHash);
    detailsState.setText(getResources()
        .getStringArray(R.array.torrent_state)[torrentInfo.getState()]
        .toUpperCase());
    if (state == TorrentInfo.STATE_STOPPED) {
      detailsProgress.setText(((int) (torrentInfo.getProgress() * 100) + "%"));
      setTextForStoppedTorrent();
      detailsDownloaded.setText(Util.getSizeString(torrentInfo.getDownloadedSize()));
      detailsETA.setVisibility(View.INVISIBLE);
      detailsETALabel.setVisibility(View.INVISIBLE);
    } else {
      // Any state other than stopped shows the ETA fields again; their text is filled by the next
      // onStateReceived.
      detailsETA.setVisibility(View.VISIBLE);
      detailsETALabel.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Resets the fields that only mean something while a torrent runs: speeds to zero, status blank,
   * peers and seeds to the default string.
   */
  private void setTextForStoppedTorrent() {
    detailsDownSpeed.setText(Util.getSpeedString(0));
    detailsUpSpeed.setText(Util.getSpeedString(0));
    detailsStatus.setText("");
    detailsPeers.setText(DEFAULT_PEERS_STRING);
    detailsSeeds.setText(DEFAULT_PEERS_STRING);
  }

}
