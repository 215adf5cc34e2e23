/*
 * Hosts the torrent details screen as a ViewPager paired with a TabHost whose tabs only act as
 * page indicators. Selecting a tab moves the pager and swiping selects the tab, both by index.
 * Which pages exist depends on whether the smallest screen width reaches 600dp and on whether the
 * entry is a torrent file or already has metadata. Once setEventBus registers it, status events
 * are forwarded to the status fragment found by tag and drive the progress bar, except while
 * paused between onPause and onResume. State-change callbacks reload TorrentInfo and set the bar
 * from stored progress when the torrent is stopped.
 */
package com.valvivan.bittorrent;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

public class TorrentDetailsPagerFragment extends Fragment implements
		TorrentDetailsActivity.OnTorrentStateChanged, TabHost.OnTabChangeListener,
		ViewPager.OnPageChangeListener {
	public static final String FRAGMENT_TAG = "TorrentDetailsPagerFragment";
	private static final String TAG = "TorrentDetailsPagerFragment";
	/**
	 * Upper bound on the page count, also used as the offscreen page limit.
	 */
	private static final int NUM_ITEMS = 3;
	private static final int REFRESH_TIME = 2000;

	private EventBus mEventBus;
	/**
	 * Captured in onCreate and read by onEvent and the adapter to pick the narrow or wide branch.
	 */
	Configuration config;
	private int mCurrentState;
	TorrentInfo mTorrentInfo;
	ProgressBar mProgressBar;
	OnTorrentStatusReceived mStatusListenerFragment;
	TorrentInfo.OnTorrentStateChanged mStateChangeListenerListFragment;
	TorrentDetailsPagerAdapter mAdapter;
	ViewPager mPager;
	TabHost mTabHost;
	String mHash;

	/**
	 * True from onPause until onResume or the next onCreateView. While it is set, onEvent drops
	 * incoming statuses.
	 */
	private boolean mDetailsRefreshPaused;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.debug(TAG, "onCreate");
		config = getResources().getConfiguration();
		if (getArguments() != null) {
			mHash = getArguments().getString("hash");
		}
		// Null when the activity has no fragment tagged "TorrentListFragment". The cast throws if
		// the fragment found does not implement the interface.
		mStateChangeListenerListFragment = (TorrentInfo.OnTorrentStateChanged) getActivity()
				.getSupportFragmentManager().findFragmentByTag(
						"TorrentListFragment");
		mTorrentInfo = TorrentInfo.getTorrentInfo(getActivity(), mHash);
		// A snapshot taken at creation, which onStateChanged does not refresh.
		mCurrentState = mTorrentInfo.getState();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_torrent_details_pager,
				container, false);
		// Pages are hosted by the child manager, while the adapter also registers each page in the
		// activity's manager.
		mAdapter = new TorrentDetailsPagerAdapter(getChildFragmentManager());
		mPager = (ViewPager) v.findViewById(R.id.details_pager);
		mPager.setAdapter(mAdapter);
		// With at most three pages, a limit of three keeps every page alive instead of rebuilding
		// it when swiped away.
		mPager.setOffscreenPageLimit(NUM_ITEMS);
		mPager.setOnPageChangeListener(this);

		mTabHost = (TabHost) v.findViewById(android.R.id.tabhost);
		mTabHost.setup();

		Configuration config = getResources().getConfiguration();
		// Narrow screens get General and Status tabs, plus Files for type 0 or a torrent with
		// metadata, as getCount has a Files page for them. Wide screens skip the Status tab
		// because general and status share page 0. Tab indices must match pager positions,
		// since the two are synced by index.
		if (config.smallestScreenWidthDp < 600) {
			String tab = getResources().getStringArray(
					R.array.details_pager_titles)[0];

			View tabIndicator0 = LayoutInflater.from(getActivity()).inflate(
					PrefUtils.getThemeLayout(getActivity(),
							"tab_indicator_holo"),
					mTabHost.getTabWidget(), false);
			TextView title0 = (TextView) tabIndicator0
					.findViewById(android.R.id.title);
			title0.setText(tab);
			mTabHost.addTab(mTabHost.newTabSpec(tab)
					.setIndicator(tabIndicator0)
					.setContent(new TabFactory(getActivity())));

			tab = getResources().getStringArray(R.array.details_pager_titles)[1];
			View tabIndicator1 = LayoutInflater.from(getActivity()).inflate(
					PrefUtils.getThemeLayout(getActivity(),
							"tab_indicator_holo"),
					mTabHost.getTabWidget(), false);
			TextView title1 = (TextView) tabIndicator1
					.findViewById(android.R.id.title);
			title1.setText(tab);
			mTabHost.addTab(mTabHost.newTabSpec(tab)
					.setIndicator(tabIndicator1)
					.setContent(new TabFactory(getActivity())));
			if (mTorrentInfo.getType() == TorrentInfo.TYPE_TORRENT || mTorrentInfo.hasMetadata()) {
				tab = getResources().getStringArray(
						R.array.details_pager_titles)[2];
				View tabIndicator2 = LayoutInflater.from(getActivity())
						.inflate(
								PrefUtils.getThemeLayout(getActivity(),
										"tab_indicator_holo"),
								mTabHost.getTabWidget(), false);
				TextView title2 = (TextView) tabIndicator2
						.findViewById(android.R.id.title);
				title2.setText(tab);
				mTabHost.addTab(mTabHost.newTabSpec(tab)
						.setIndicator(tabIndicator2)
						.setContent(new TabFactory(getActivity())));
			}
		} else {
			String tab = getResources().getStringArray(
					R.array.details_pager_titles)[0];

			View tabIndicator0 = LayoutInflater.from(getActivity()).inflate(
					PrefUtils.getThemeLayout(getActivity(),
							"tab_indicator_holo"),
					mTabHost.getTabWidget(), false);
			TextView title0 = (TextView) tabIndicator0
					.findViewById(android.R.id.title);
			title0.setText(tab);
			mTabHost.addTab(mTabHost.newTabSpec(tab)
					.setIndicator(tabIndicator0)
					.setContent(new TabFactory(getActivity())));

			if (mTorrentInfo.getType() == TorrentInfo.TYPE_TORRENT || mTorrentInfo.hasMetadata()) {
				tab = getResources().getStringArray(
						R.array.details_pager_titles)[2];
				View tabIndicator2 = LayoutInflater.from(getActivity())
						.inflate(
								PrefUtils.getThemeLayout(getActivity(),
										"tab_indicator_holo"),
								mTabHost.getTabWidget(), false);
				TextView title2 = (TextView) tabIndicator2
						.findViewById(android.R.id.title);
				title2.setText(tab);
				mTabHost.addTab(mTabHost.newTabSpec(tab)
						.setIndicator(tabIndicator2)
						.setContent(new TabFactory(getActivity())));
			}
		}
		mTabHost.setOnTabChangedListener(this);
		mProgressBar = (ProgressBar) v
				.findViewById(R.id.details_progress_bar);
		// Only a stopped torrent takes its progress from the stored record here, and running ones
		// get it from status events. The value is scaled by 100 and truncated, so 0.426 becomes
		// 42.
		if (mTorrentInfo.getState() == TorrentInfo.STATE_STOPPED) {
			mProgressBar.setProgress((int) (mTorrentInfo.getProgress() * 100));
		}
		setHasOptionsMenu(true);

		mDetailsRefreshPaused = false;

		return v;
	}

	/**
	 * Invoked by the event bus for a status event. The hash is only logged, not compared, so every
	 * delivered status is applied.
	 */
	public void onEvent(StatusEvent event) {
		Util.debug(TAG, "---!!!! EVENT !!!!----h:" + mHash + "__H:"
				+ event.getHash());

		TorrentStatus receivedStatus = event.getTorrentStatus();

		if (!mDetailsRefreshPaused) {
			// Narrow screens search the child manager for the status page, and wide screens search
			// the activity's manager.
			if (config.smallestScreenWidthDp < 600) {
				mStatusListenerFragment = (OnTorrentStatusReceived) getChildFragmentManager()
						.findFragmentByTag("TorrentDetailsStatusFragment");
			} else {
				mStatusListenerFragment = (OnTorrentStatusReceived) getActivity()
						.getSupportFragmentManager()
						.findFragmentByTag("TorrentDetailsStatusFragment");
			}
			// Until a fragment under that tag is found, nothing is updated, not even the progress
			// bar.
			if (mStatusListenerFragment != null) {
				mStatusListenerFragment.onStateReceived(receivedStatus);
				mProgressBar.setProgress((int) (receivedStatus.progress * 100));
			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Util.debug(TAG, "onResume_______");
		// Only clears the pause flag, since bus registration happens in setEventBus and onPause
		// undoes it.
		mDetailsRefreshPaused = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		Util.debug(TAG, "onPause_______");
		// Skips unregistering when setEventBus was never called.
		if (mEventBus != null) {
			mEventBus.unregister(this);
			Util.debug(TAG, "onPause_______unregister");
		}
		mDetailsRefreshPaused = true;
	}

	@Override
	public void onStateChanged(int state) {
		// The state argument is not used; state and progress are read back from the stored record.
		mTorrentInfo = TorrentInfo.getTorrentInfo(getActivity(), mHash);
		if (mTorrentInfo.getState() == TorrentInfo.STATE_STOPPED) {
			mProgressBar.setProgress((int) (mTorrentInfo.getProgress() * 100));
		}
	}

	private class TorrentDetailsPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * The activity's manager, which differs from the child manager passed to super. getItem
		 * registers each page here under a fixed tag.
		 */
		FragmentManager mFragmentManager = getActivity()
				.getSupportFragmentManager();

		TorrentDetailsPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);

		}

		@Override
		public Fragment getItem(int position) {
			// Every page is a fresh fragment with the hash in its arguments. Position 0 is General
			// on narrow screens and General-and-Status on wide ones. Position 1 is Status on
			// narrow screens, and Files is position 2 on narrow screens and position 1 on wide
			// ones.
			Fragment mFragment = null;
			Bundle args = new Bundle();
			args.putString("hash", mHash);

			if (position == 0) {
				if (config.smallestScreenWidthDp < 600) {
					mFragment = new TorrentDetailsGeneralFragment();
					mFragment.setArguments(args);
					// Any earlier fragment under this tag is detached before the new one is added
					// under the same tag in the activity manager.
					if (mFragmentManager
							.findFragmentByTag(TorrentDetailsGeneralFragment.FRAGMENT_TAG) != null) {
						mFragmentManager.beginTransaction()
								.detach(mFragmentManager
										.findFragmentByTag(TorrentDetailsGeneralFragment.FRAGMENT_TAG))
								.disallowAddToBackStack().commit();
					}
					mFragmentManager
							.beginTransaction()
							.add(mFragment,
									TorrentDetailsGeneralFragment.FRAGMENT_TAG)
							.disallowAddToBackStack().commit();
				} else {
					mFragment = new TorrentDetailsGeneralAndStatusFragment();
					mFragment.setArguments(args);
					// Also puts the hash in the activity intent, where
					// TorrentDetailsGeneralFragment.onCreate looks when it has no arguments.
					getActivity().getIntent().putExtra("hash", mHash);
					if (mFragmentManager
							.findFragmentByTag("TorrentDetailsGeneralAndStatusFragment") != null) {
						mFragmentManager.beginTransaction()
								.detach(mFragmentManager
										.findFragmentByTag("TorrentDetailsGeneralAndStatusFragment"))
										.disallowAddToBackStack().commit();
					}
					mFragmentManager
							.beginTransaction()
							.add(mFragment,
									"TorrentDetailsGeneralAndStatusFragment")
							.disallowAddToBackStack().commit();
				}
			}
			if (position == 1) {
				if (config.smallestScreenWidthDp < 600) {
					mFragment = new TorrentDetailsStatusFragment();
					mFragment.setArguments(args);
					if (mFragmentManager
							.findFragmentByTag("TorrentDetailsStatusFragment") != null) {
						mFragmentManager.beginTransaction()
								.detach(mFragmentManager
										.findFragmentByTag("TorrentDetailsStatusFragment"))
								.commit();
					}
					mFragmentManager
							.beginTransaction()
							.add(mFragment,
									"TorrentDetailsStatusFragment")
							.disallowAddToBackStack().commit();
				}
			}
			// The Files page sits at 2 on narrow screens and at 1 on wide ones, where Status has
			// no page of its own.
			if (position == 2
					|| (position == 1 && config.smallestScreenWidthDp >= 600)) {
				mFragment = new TorrentDetailsFilesFragment();
				mFragment.setArguments(args);
				if (mFragmentManager
						.findFragmentByTag("TorrentDetailsFilesFragment") != null) {
					mFragmentManager
							.beginTransaction()
							.detach(mFragmentManager
									.findFragmentByTag("TorrentDetailsFilesFragment"))
							.disallowAddToBackStack().commit();
				}
				mFragmentManager
						.beginTransaction()
						.add(mFragment, "TorrentDetailsFilesFragment")
						.disallowAddToBackStack().commit();
			}
			// Every position below getCount matches a branch, so null comes back only for
			// positions beyond it.
			return mFragment;
		}

		@Override
		public int getCount() {
			// Narrow screens get 3 pages, or 2 without Files when the entry is neither a torrent
			// file nor has metadata. Wide screens get 2 when either holds, else 1. For example, a
			// wide screen showing a non-file entry without metadata has only the combined page 0.
			int count = NUM_ITEMS;
			if (config.smallestScreenWidthDp < 600) {
				if (mTorrentInfo.getType() != TorrentInfo.TYPE_TORRENT
						&& !mTorrentInfo.hasMetadata()) {
					count = 2;
				}
			} else {
				if (mTorrentInfo.getType() == TorrentInfo.TYPE_TORRENT) {
					count = 2;
				} else {
					if (mTorrentInfo.hasMetadata()) {
						count = 2;
					} else {
						count = 1;
					}
				}
			}
			return count;
		}
	}

	/**
	 * Each tab gets an empty zero-size view because the visible content lives in the pager, not
	 * the tab host.
	 */
	class TabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}

	}

	private class TabInfo {
		private String tag;

		TabInfo(String tag) {
			this.tag = tag;
		}
	}

	/**
	 * Registers this fragment so the bus delivers onEvent calls. Status updates arrive only after
	 * this call, and onPause unregisters.
	 */
	public void setEventBus(EventBus eventBus) {
		this.mEventBus = eventBus;
		mEventBus.register(this);
	}

	@Override
	public void onTabChanged(String tabId) {
		// The pager position follows the current tab index directly, with no lookup by tag.
		mPager.setCurrentItem(mTabHost.getCurrentTab());
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// A swiped page selects the tab at the same index, the reverse of onTabChanged.
		mTabHost.setCurrentTab(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Implemented by the status page to receive each forwarded TorrentStatus.
	 */
	public interface OnTorrentStatusReceived {

		public void onStateReceived(TorrentStatus ts);

	}

}
