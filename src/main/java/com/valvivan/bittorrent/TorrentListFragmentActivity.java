/*
 * Shows the torrent list as three action-bar tabs and lets the user add, start and stop torrents.
 * Each tab is a TorrentListFragment that is created lazily and registered under the tag
 * "TorrentListFragment_0", "_1" or "_2". The activity binds to DownloadService without creating
 * it, and its connection passes the bound service to whichever of those fragments exist. Menu
 * actions and the add-magnet dialog either call the bound service or, when none is bound, write to
 * the "torrents" table, start the service on a thread and bind. After that they call
 * onStateChanged on each tab fragment they find. A rate prompt and the theme check run around
 * creation and resume.
 */
package com.valvivan.bittorrent;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvivan.bittorrent.filemanager.FilePickerActivity;

/**
 * Implements OnTorrentStateChanged only so that a state change can trigger a bind when no service
 * is currently held.
 */
public class TorrentListFragmentActivity extends Activity implements TorrentInfo.OnTorrentStateChanged {

	/**
	 * Item ids passed to menu.add and matched one by one in onOptionsItemSelected; SUBMENU_ITEM is
	 * the id of the overflow submenu itself.
	 */
	private static final int MENU_ITEM_ADD = 0;
	private static final int MENU_ITEM_OPTIONS = 1;
	private static final int MENU_ITEM_START_ALL = 2;
	private static final int MENU_ITEM_PAUSE_ALL = 3;
	private static final int MENU_ITEM_STOP_ALL = 4;
	private static final int MENU_ITEM_ADD_MAGNET = 5;
	private static final int SUBMENU_ITEM = 10;
	/**
	 * Tab positions, used as indexes into R.array.list_pager_titles; the fragment tag suffixes use
	 * the same numbers.
	 */
	public static final int	TAB_ALL	= 0;
	public static final int	TAB_COMPLETED = 1;
	public static final int	TAB_DOWNLOADING	= 2;
	private static final String TAG = "TorrentListFragmentActivity";
	/**
	 * Bundle key under which onSaveInstanceState stores the selected tab position for onCreate to
	 * restore.
	 */
	private static final String CURRENT_TAB_KEY = "current_tab";
	/**
	 * Theme applied in onCreate; onResume compares it with the current preference to decide
	 * whether to restart the screen.
	 */
	private int themeID;
	
	private TorrentInfo.OnTorrentStateChanged mTorrentListFragmentListener;
	/**
	 * Looked up again by tag on every onOptionsItemSelected call; each is null until its tab has
	 * been selected once and its fragment added.
	 */
	private TorrentInfo.OnTorrentStateChanged mTorrentListFragmentListenerAll;
	private TorrentInfo.OnTorrentStateChanged mTorrentListFragmentListenerCompleted;
	private TorrentInfo.OnTorrentStateChanged mTorrentListFragmentListenerDownloading;

	/**
	 * Fragment-manager tag for the rate dialog shown from onCreate.
	 */
	private static final String DIALOG_FRAGMENT_TAG = "TorrentListFragmentActivity.RateDialog";

	/**
	 * Preference keys read in onCreate; RATE_ASKED is set to true by RateDialog when it builds its
	 * dialog.
	 */
	public static final String RATE_COMPLETED_COUNT = "completed_count";
	public static final String RATE_ASKED = "asked_for_rate";

	/**
	 * Asks the user to rate the app.
	 * Accepts a title resource id and a message resource id as parameters
	 */
	public static class RateDialog extends DialogFragment {
		/**
		 * Argument-bundle keys holding the title and message string resource ids.
		 */
		private static final String KEY_TITLE = "title_key";
		private static final String KEY_MESSAGE = "msg_key";


		/**
		 * The ids go into the arguments bundle, so the framework can rebuild the dialog with the
		 * same text after it recreates the fragment.
		 */
		public static RateDialog newInstance(int title, int message) {
			RateDialog frag = new RateDialog();
			Bundle args = new Bundle();
			args.putInt(KEY_TITLE, title);
			args.putInt(KEY_MESSAGE, message);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int title = getArguments().getInt(KEY_TITLE);
			int message = getArguments().getInt(KEY_MESSAGE);

			// The layout is picked by name through PrefUtils so that it follows the current theme.
			LinearLayout mDialogView = (LinearLayout)getActivity().getLayoutInflater().inflate(PrefUtils.getThemeLayout(getActivity(), "alert_dialog_holo"), null);
			TextView mTitle = (TextView)mDialogView.findViewById(R.id.alertTitle);
			TextView mMessage = (TextView)mDialogView.findViewById(R.id.message);
			mTitle.setText(title);
			mMessage.setText(message);

			//prevent showing the dialog after users select "yes" or "no"
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
			editor.putBoolean(RATE_ASKED, true);
			editor.commit();

			return new AlertDialog.Builder(getActivity(),PrefUtils.getDialogTheme(getActivity()))
	                .setView(mDialogView)
					.setNegativeButton(R.string.dialog_rate_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							//user cancels, nothing happen
						}
					})
					.setPositiveButton(R.string.dialog_rate_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							//take your users to the Play Store
							final String appPackage = getActivity().getPackageName();
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage));
							getActivity().startActivity(intent);
						}
					})
					.create();
		}        
	}
	
	/**
	 * Message dialog with a single OK button that only closes it; AddMagnetDialog uses it to
	 * report an invalid or already existing magnet link.
	 */
	public static class MagnetDialog extends DialogFragment {
		private static final String KEY_TITLE = "title_key";
		private static final String KEY_MESSAGE = "msg_key";
		private static final String MAGNET_FRAGMENT_DIALOG_TAG = "TorrentListFragmentActivity.MagnetDialog";

		public static MagnetDialog newInstance(int title, int message) {
			MagnetDialog frag = new MagnetDialog();
			Bundle args = new Bundle();
			args.putInt(KEY_TITLE, title);
			args.putInt(KEY_MESSAGE, message);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int title = getArguments().getInt(KEY_TITLE);
			int message = getArguments().getInt(KEY_MESSAGE);

			LinearLayout mDialogView = (LinearLayout)getActivity().getLayoutInflater().inflate(PrefUtils.getThemeLayout(getActivity(), "alert_dialog_holo"), null);
			TextView mTitle = (TextView)mDialogView.findViewById(R.id.alertTitle);
			TextView mMessage = (TextView)mDialogView.findViewById(R.id.message);
			mTitle.setText(title);
			mMessage.setText(message);

			return new AlertDialog.Builder(getActivity(),PrefUtils.getDialogTheme(getActivity()))
			.setView(mDialogView)
			.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
		}        
	}

	/**
	 * Dialog that takes a magnet link, saves it as a new row in the "torrents" table, hands it to
	 * the download service and notifies the tab fragments.
	 */
	public static class AddMagnetDialog extends DialogFragment {

		public static final String DIALOG_FRAGMENT_TAG = "TorrentListActivity.AddMagnetDialog";
		/**
		 * The connection and service come from newInstance, or from the host activity when the
		 * dialog is rebuilt. OK uses the connection to bind when the service is null.
		 */
		private ServiceConnection mDialogServiceConnection;
		private EditText txtMagnetLink;
		private DownloadService mDialogDownloadService;
		/**
		 * Kept so that the text watcher and onStart can enable or disable its positive button.
		 */
		private AlertDialog mDialog;

		/**
		 * The service and connection are kept in fields, not in the arguments bundle, so a dialog
		 * recreated after a rotation takes them from the list screen again in onCreateDialog. The
		 * service may be null, in which case OK starts the service itself.
		 */
		public static AddMagnetDialog newInstance(DownloadService service, ServiceConnection connection) {
			AddMagnetDialog frag = new AddMagnetDialog();
			frag.mDialogDownloadService = service;
			frag.mDialogServiceConnection = connection;

			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// A dialog rebuilt by the framework has not gone through newInstance, so it reads both
			// values from the host; the cast means this dialog must be hosted by
			// TorrentListFragmentActivity.
			if (mDialogServiceConnection == null) {
				mDialogDownloadService = ((TorrentListFragmentActivity) getActivity()).getDownloadService();
				mDialogServiceConnection = ((TorrentListFragmentActivity) getActivity()).mConnection;
			}
			LayoutInflater.from(getActivity());
			LinearLayout mDialogView = (LinearLayout)getActivity().getLayoutInflater().inflate(PrefUtils.getThemeLayout(getActivity(), "alert_dialog_holo_magnet"), null);
			txtMagnetLink = (EditText)mDialogView.findViewById(R.id.dialog_magnet_link_edit);
			ImageButton pasteLinkBtn = (ImageButton)mDialogView.findViewById(R.id.dialog_magnet_link_paste);
			TextView mTitle = (TextView)mDialogView.findViewById(R.id.alertTitle);
			TextView mMessage = (TextView)mDialogView.findViewById(R.id.message);
			ImageView mIcon = (ImageView)mDialogView.findViewById(R.id.icon);
			mTitle.setText(R.string.dialog_add_magnet);
			mMessage.setText(R.string.dialog_delete_question);
			// The icon is also resolved by name through PrefUtils so it matches the theme.
			mIcon.setImageDrawable(this.getResources().getDrawable(PrefUtils.getDrawableRes(getActivity(), "ic_action_magnet")));
			
			// Prefills the field only when the clipboard holds plain text whose first item starts
			// with "magnet:". The checks run left to right so that no null clip, item or text is
			// dereferenced.
			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(
					ClipDescription.MIMETYPE_TEXT_PLAIN) && clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemAt(0) != null && clipboard.getPrimaryClip().getItemAt(0).getText() != null && clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("magnet:")) {
				txtMagnetLink.setText(clipboard.getPrimaryClip().getItemAt(0).getText());
			}
			
			 txtMagnetLink.addTextChangedListener(new TextWatcher(){
		            public void afterTextChanged(Editable s){
		            	if ((s.toString().trim().length() > 0) && (s.toString().trim().startsWith("magnet:"))) {
							mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
						} else {
							mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						}
		            } 

		            public void beforeTextChanged(CharSequence s, int start, int count, int after){
		            } 

		            public void onTextChanged(CharSequence s, int start, int before, int count) {
		            }
		        });
			 
			// Unlike the prefill, pasting does not require the "magnet:" prefix; the watcher then
			// sets the OK state for whatever was pasted.
			pasteLinkBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(
							ClipDescription.MIMETYPE_TEXT_PLAIN) && clipboard.getPrimaryClip().getItemAt(0) != null) {
						txtMagnetLink.setText(clipboard.getPrimaryClip().getItemAt(0).getText());
					}
				}
			});

			mDialog = new AlertDialog.Builder(getActivity(),PrefUtils.getDialogTheme(getActivity()))
			.setView(mDialogView)
			.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// User clicked OK
					String mLink = txtMagnetLink.getText().toString();
					MagnetLink mMagnetLink = null;
					String mHash = null;
					Uri linkURI = Uri.parse(mLink);

					if (linkURI != null) {
						mMagnetLink = MagnetLink.getMagnet(linkURI);
					}
					if (mMagnetLink != null) {
						mHash = mMagnetLink.getHash();
					}

					if (mHash == null) {
						DialogFragment newFragment = MagnetDialog.newInstance(R.string.dialog_torrent_not_added_title, R.string.dialog_invalid_magnet_link);
						newFragment.show(getActivity().getFragmentManager(), MagnetDialog.MAGNET_FRAGMENT_DIALOG_TAG);
						return;
					}

					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
					// Picks the next torrent id: the stored "pref_tid" plus one, wrapping to 0
					// once it passes PREF_TID_MAX. For example, a stored value equal to
					// PREF_TID_MAX yields 0.
					int mTID = preferences.getInt("pref_tid", TorrentPreferenceActivity.PREF_TID_DEFAULT);
					mTID++;
					if (mTID > TorrentPreferenceActivity.PREF_TID_MAX) {
						mTID = 0;
					}

					// A hash already present in the database is rejected with an error dialog, and
					// no row is written.
					if (TorrentSQLHelper.torrentExists(mHash, getActivity())) {
						DialogFragment newFragment = MagnetDialog.newInstance(R.string.dialog_torrent_not_added_title, R.string.dialog_torrent_exists_msg);
						newFragment.show(getActivity().getFragmentManager(), MagnetDialog.MAGNET_FRAGMENT_DIALOG_TAG);

					} else {
						// If not exists save metadata to DB

						TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(getActivity());
						// The new row starts as an active magnet without metadata. It is saved
						// into the "download_folder" preference, falling back to the default
						// download path.
						SQLiteDatabase db = torrentsDB.getWritableDatabase();
						try {
							ContentValues values = new ContentValues();
							values.put("name", mMagnetLink.getDisplayName());
							values.put("hash_info", mHash);
							values.put("state", TorrentInfo.STATE_ACTIVE);
							values.put("save_path", preferences.getString("download_folder", Util.getDefaultDownloadPath()));
							values.put("type", TorrentInfo.TYPE_MAGNET);
							values.put("tid", mTID);
							values.put("uri", mMagnetLink.getLink());
							values.put("has_metadata", TorrentInfo.METADATA_FALSE);
							db.insert("torrents", null, values); 
							// The advanced id is stored only when the insert call did not throw,
							// so a failure leaves the counter unchanged.
							preferences.edit().putInt("pref_tid", mTID).commit();
						}catch (SQLiteException sqle) {
							// The finally block below runs even after this exception, so the
							// service is still told and the fragments are still notified.
							Util.debug(TAG, "Error while opening database" + sqle);
						} finally {
					
							Util.debug(TAG, "MAGNET SAVED TO DB");
							// With a bound service the new row is loaded into its session
							// directly. Otherwise the service is started on a thread and bound
							// with flags 0, which connects once the started service is running.
							if (mDialogDownloadService != null) {
								mDialogDownloadService.addTorrentsToSession();
							} else {
								// Taken now: the thread may run once the dismissed dialog has left the activity
								final Context appContext = getActivity().getApplicationContext();
								Thread mThread = new Thread() {
									@Override
									public void run() {
										appContext.startService(new Intent(appContext, DownloadService.class));
									};
								};
								mThread.start();
								getActivity().bindService(new Intent(getActivity().getApplicationContext(), DownloadService.class), mDialogServiceConnection, 0);
							}
							// Torrent added notification

							TorrentInfo.OnTorrentStateChanged mTorrentListFragmentListenerAll = (TorrentInfo.OnTorrentStateChanged)getActivity().getFragmentManager().findFragmentByTag("TorrentListFragment_0");
							TorrentInfo.OnTorrentStateChanged mTorrentListFragmentListenerCompleted = (TorrentInfo.OnTorrentStateChanged)getActivity().getFragmentManager().findFragmentByTag("TorrentListFragment_1");
							TorrentInfo.OnTorrentStateChanged mTorrentListFragmentListenerDownloading = (TorrentInfo.OnTorrentStateChanged)getActivity().getFragmentManager().findFragmentByTag("TorrentListFragment_2");
							if (mTorrentListFragmentListenerAll != null) {
								mTorrentListFragmentListenerAll.onStateChanged(TorrentInfo.STATE_CHANGED_ACTIVE, mHash);
							}	
							if (mTorrentListFragmentListenerCompleted != null) {
								mTorrentListFragmentListenerCompleted.onStateChanged(TorrentInfo.STATE_CHANGED_ACTIVE, mHash);
							}	
							if (mTorrentListFragmentListenerDownloading != null) {
								mTorrentListFragmentListenerDownloading.onStateChanged(TorrentInfo.STATE_CHANGED_ACTIVE, mHash);
							}	

						}	
					}
				}
			})

			.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();


			return mDialog;
		}
		
		/**
		 * DialogFragment shows its dialog inside super.onStart, and getButton returns the button
		 * only after that. This sets the initial OK state for a prefilled or restored link.
		 */
		@Override
		public void onStart() {
			super.onStart();
			
			if ((txtMagnetLink.getText().toString().trim().length() > 0) && (txtMagnetLink.getText().toString().trim().startsWith("magnet:"))) {
				mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			} else {
				mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
			
		}
		
	}

    /**
     * Created in onCreate and shared with AddMagnetDialog; used for every bindService and
     * unbindService call here.
     */
    private ServiceConnection mConnection;
    /**
     * Assigned in onCreateOptionsMenu and read by setActionBarItemVisibility, which therefore
     * needs the menu to exist first.
     */
    MenuItem itemStartAll;
    MenuItem itemStopAll;
    
    /**
     * Set in onServiceConnected and cleared both on disconnect and in onStop; null means every
     * action falls back to the database.
     */
    private DownloadService mDownloadService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The theme has to be set before super.onCreate to affect the inflated views; the same
    	// value is kept in themeID for the resume check.
    	setTheme(PrefUtils.getTheme(this));

        super.onCreate(savedInstanceState);
	    themeID = PrefUtils.getTheme(this);
        setContentView(R.layout.main);
        // Tabs are added in TAB_ALL, TAB_COMPLETED, TAB_DOWNLOADING order so that their positions
        // match the constants; the ActionBar selects the first tab added.
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ActionBar.Tab tabAll = getActionBar().newTab();
        tabAll.setText(getResources().getStringArray(R.array.list_pager_titles)[TAB_ALL])
       	        .setTabListener(new TabListener(
       	                this, "TorrentListFragment_0"));
       	getActionBar().addTab(tabAll);
       	ActionBar.Tab tabCompleted = getActionBar().newTab();
       	tabCompleted.setText(getResources().getStringArray(R.array.list_pager_titles)[TAB_COMPLETED])
       		    .setTabListener(new TabListener(
       		            this, "TorrentListFragment_1"));
		getActionBar().addTab(tabCompleted);
		ActionBar.Tab tabDownloading = getActionBar().newTab();
		tabDownloading.setText(getResources().getStringArray(R.array.list_pager_titles)[TAB_DOWNLOADING])
			    .setTabListener(new TabListener(
			            this, "TorrentListFragment_2"));
		getActionBar().addTab(tabDownloading);  
		Util.debug(TAG, "savedInstanceState___ " + savedInstanceState);
        // After recreation the tab saved in onSaveInstanceState is selected again instead of the
        // first one.
        if (savedInstanceState != null) {
            getActionBar().selectTab(getActionBar().getTabAt(savedInstanceState.getInt(CURRENT_TAB_KEY)));
        }
        
        // Defines callbacks for service binding, passed to bindService()
        mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Bound to the service, cast the IBinder and get the DownloadService instance
            	Util.debug(TAG, "+++++++service connected+");
                mDownloadService = ((DownloadService.LocalBinder) service).getService();
                Util.debug(TAG, "+++++++service connected+ended");
                if (mDownloadService != null){
    				TorrentListFragment mFAll = (TorrentListFragment)getFragmentManager().findFragmentByTag("TorrentListFragment_0");
    		        TorrentListFragment mFCompleted = (TorrentListFragment)getFragmentManager().findFragmentByTag("TorrentListFragment_1");
    		        TorrentListFragment mFDownloading = (TorrentListFragment)getFragmentManager().findFragmentByTag("TorrentListFragment_2");
                	if (mFAll != null) {
                		mFAll.setDownloadService(mDownloadService);
                	}
                	if (mFCompleted != null) {
                		mFCompleted.setDownloadService(mDownloadService);
                	}
                	if (mFDownloading != null) {
                		mFDownloading.setDownloadService(mDownloadService);
                	}

                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            	Util.debug(TAG, "-------- service disconnected+");
                // Only the activity's reference is cleared; fragments that already received the
                // service are not updated here.
                mDownloadService = null;

            }
        };
	
	 // The rate prompt appears only after more than 3 completions (count 4 shows it, count 3 does
	 // not), if it was never shown, and only when the installer package is the Play Store.
	 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		int completedCount = prefs.getInt(RATE_COMPLETED_COUNT, 0);
		boolean askedForRate = prefs.getBoolean(RATE_ASKED, false);
		String installer = TorrentApplication.getAppContext().getPackageManager()
	            .getInstallerPackageName("com.valvivan.bittorrent");
		Log.v(TAG, "completedCount:"+completedCount);
		Log.v(TAG, "askedForRate:"+askedForRate);
		
		if (completedCount > 3 && !askedForRate && installer != null && installer.equals(PLAY_STORE_PACKAGE)) {
		    RateDialog newFragment = RateDialog.newInstance(
		            R.string.dialog_rate_app_title,
		            R.string.dialog_rate_app_msg);
		    newFragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
		}
		Log.v(TAG, "I :"+TorrentApplication.getAppContext().getPackageManager()
                .getInstallerPackageName("com.valvivan.bittorrent"));
		
    }
    /**
     * Installer package compared against in onCreate; a null installer never matches.
     */
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";
    

    @Override
    protected void onResume() {
        super.onResume();
        
        // When the theme preference changed since onCreate, this instance finishes and a fresh one
        // is started. The rest of onResume still runs.
        if (themeID != PrefUtils.getTheme(this)) {
            // User changed the theme preference
            finish();
            Intent intent = new Intent(this, TorrentListFragmentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        // Binds only when some row has a state other than 1. Flags 0 mean the bind does not create
        // the service; it connects only when the service is running.
        if (getNotStoppedCount() > 0) {
   			// bind to the download service
   			bindService(new Intent(getApplicationContext(), DownloadService.class), mConnection, 0);
   		}
        Util.debug(TAG, "onResume setActionBarItemVisibility");
        Util.debug(TAG, "onResume end");
        
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
   		Util.debug(TAG, "oP");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // unbindService throws IllegalArgumentException when nothing is bound, which happens
        // whenever onResume skipped the bind; the catch absorbs that.
        try {
            Util.debug(TAG, "oS before" + mConnection);
            unbindService(mConnection);
            mDownloadService = null;
            Util.debug(TAG, "oS after");
        } catch (RuntimeException e) {
             Util.debug(TAG, "unbind RuntimeException");
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Serialize the current tab position.
        super.onSaveInstanceState(outState);
        // Read back in onCreate to reselect this tab.
        outState.putInt(CURRENT_TAB_KEY, getActionBar().getSelectedTab().getPosition());
    }
    
    /*
     * Called when "Menu" button is pressed
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
    	Util.debug(TAG, "onCreateOptionsMenu");
        // The add item is the only top-level action; the rest sit in a submenu whose own item is
        // shown with the overflow icon.
        MenuItem itemAdd = menu.add(0, MENU_ITEM_ADD, 0, R.string.bar_add);
        itemAdd.setIcon(PrefUtils.getDrawableRes(this, "ic_action_add"));
        itemAdd.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
       
        SubMenu subMenu1 = menu.addSubMenu(0, SUBMENU_ITEM, 0, "");
        subMenu1.setIcon(PrefUtils.getDrawableRes(this, "ic_action_overflow"));
        
        itemStartAll = subMenu1.add(0, MENU_ITEM_START_ALL, 0, R.string.bar_start_all);
        itemStartAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        itemStartAll.setIcon(PrefUtils.getDrawableRes(this, "ic_action_playback_play"));
        
        itemStopAll = subMenu1.add(0, MENU_ITEM_STOP_ALL, 0, R.string.bar_stop_all);
        itemStopAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        itemStopAll.setIcon(PrefUtils.getDrawableRes(this, "ic_action_playback_stop"));

        MenuItem itemAddMagnet = subMenu1.add(0, MENU_ITEM_ADD_MAGNET, 0, R.string.bar_add_magnet);
        itemAddMagnet.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        itemAddMagnet.setIcon(PrefUtils.getDrawableRes(this, "ic_action_magnet"));

        MenuItem itemOptions = subMenu1.add(0, MENU_ITEM_OPTIONS, 0, R.string.bar_options);
        itemOptions.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        itemOptions.setIcon(PrefUtils.getDrawableRes(this, "ic_action_gear"));
        
        
        	// Forces the submenu's own item into the action bar so the overflow icon is always
        	// visible.
        	MenuItem subMenu1Item = subMenu1.getItem();
        	subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    /*
     * Called when menu item is selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	Util.debug(TAG, "item.getItemId()" + item.getItemId());
    	
        // The id checks are separate ifs, not else-ifs, so every branch is tested; the file picker
        // and preferences open with NO_HISTORY so they are not kept on the back stack.
        if (item.getItemId() == MENU_ITEM_ADD) {
        	    Intent filePickerIntent = new Intent(this, FilePickerActivity.class);
        	    filePickerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        	    startActivity(filePickerIntent);
        }
        
        if (item.getItemId() == MENU_ITEM_OPTIONS) {
                Intent i = new Intent(this, TorrentPreferenceActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(i);
        }
        Util.debug(TAG, "mTorrentListFragmentListenerAll");
        mTorrentListFragmentListenerAll =  (TorrentInfo.OnTorrentStateChanged)getFragmentManager().findFragmentByTag("TorrentListFragment_0");
        mTorrentListFragmentListenerCompleted = (TorrentInfo.OnTorrentStateChanged)getFragmentManager().findFragmentByTag("TorrentListFragment_1");
        mTorrentListFragmentListenerDownloading = (TorrentInfo.OnTorrentStateChanged)getFragmentManager().findFragmentByTag("TorrentListFragment_2");
        Util.debug(TAG, "mTorrentListFragmentListenerDownloading");
        // With a bound service the service starts every torrent. Otherwise every row's state is
        // set to active (null where clause), the service is started on a thread and a bind is
        // requested. Either way each found fragment gets STATE_CHANGED_ALL_ACTIVE with a null
        // hash.
        if (item.getItemId() == MENU_ITEM_START_ALL) {
        	if (mDownloadService != null) {
        		mDownloadService.startAllTorrents();
        	} else {
        		TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(this);
        		SQLiteDatabase db = torrentsDB.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("state", TorrentInfo.STATE_ACTIVE);
				db.update("torrents", values, null, null);
        		Thread mThread = new Thread() {
                    @Override
                    public void run() {
                        getApplicationContext().startService(new Intent(TorrentListFragmentActivity.this, DownloadService.class));
                    };
        		};
        		mThread.start();
        		Util.debug(TAG, "before bind");
        		bindService(new Intent(getApplicationContext(), DownloadService.class), mConnection, 0);
        		Util.debug(TAG, "after bind");
        	}
        	Util.debug(TAG, "after bind 1");
        	if (mTorrentListFragmentListener != null) {	
        		Util.debug(TAG, "after bind 11");
				mTorrentListFragmentListener.onStateChanged(TorrentInfo.STATE_CHANGED_ALL_ACTIVE, null);
        	}
        	Util.debug(TAG, "after bind 2");
			if (mTorrentListFragmentListenerAll != null) {	
				Util.debug(TAG, "after bind 21");
				mTorrentListFragmentListenerAll.onStateChanged(TorrentInfo.STATE_CHANGED_ALL_ACTIVE, null);
			}
			Util.debug(TAG, "after bind 3");
			if (mTorrentListFragmentListenerCompleted != null) {	
				Util.debug(TAG, "after bind 31");
				mTorrentListFragmentListenerCompleted.onStateChanged(TorrentInfo.STATE_CHANGED_ALL_ACTIVE, null);
			}
			Util.debug(TAG, "after bind 4");
			if (mTorrentListFragmentListenerDownloading != null) {	
				Util.debug(TAG, "after bind 41");
				mTorrentListFragmentListenerDownloading.onStateChanged(TorrentInfo.STATE_CHANGED_ALL_ACTIVE, null);
			}	
        }
        
        // Stopping happens only through a bound service; without one the database is left as is,
        // but the fragments are still sent STATE_CHANGED_ALL_STOPPED.
        if (item.getItemId() == MENU_ITEM_STOP_ALL) {	
        	Util.debug(TAG, "mDownloadService.stopAllTorrents()" + mDownloadService);
        	if (mDownloadService != null) {
        		mDownloadService.stopAllTorrents();
        	}
        	Util.debug(TAG, "MENU_ITEM_STOP_ALL mTorrentListFragmentListenerAll" + mTorrentListFragmentListenerAll);
			if (mTorrentListFragmentListener != null) {	
				mTorrentListFragmentListener.onStateChanged(TorrentInfo.STATE_CHANGED_ALL_STOPPED, null);
			}
        	if (mTorrentListFragmentListenerAll != null) {	
            	mTorrentListFragmentListenerAll.onStateChanged(TorrentInfo.STATE_CHANGED_ALL_STOPPED, null);
            }
        	if (mTorrentListFragmentListenerCompleted != null) {	
            	mTorrentListFragmentListenerCompleted.onStateChanged(TorrentInfo.STATE_CHANGED_ALL_STOPPED, null);
            }
        	if (mTorrentListFragmentListenerDownloading != null) {	
            	mTorrentListFragmentListenerDownloading.onStateChanged(TorrentInfo.STATE_CHANGED_ALL_STOPPED, null);
            }
        }
        
        if (item.getItemId() ==  MENU_ITEM_ADD_MAGNET) {
        	// The current service may be null here; the dialog then starts and binds the service
        	// itself using the same connection.
        	AddMagnetDialog newFragment = AddMagnetDialog.newInstance(mDownloadService, mConnection);
			newFragment.show(getFragmentManager(), AddMagnetDialog.DIALOG_FRAGMENT_TAG);
        }
       
        // Runs after every item, including the submenu itself, and updates the start and stop
        // items from fresh database counts.
        setActionBarItemVisibility();
        return true;
    }
    
    /**
     * Counts rows whose state column is not 1, via a single-value query; the compiled statement is
     * closed before returning.
     */
    private long getNotStoppedCount() {
		TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = torrentsDB.getReadableDatabase();
		String sql = "SELECT COUNT(*) FROM torrents WHERE state != 1";
		SQLiteStatement statement = db.compileStatement(sql);
		long result = statement.simpleQueryForLong();
		statement.close();
		return result;
    }
    
    /**
     * Same as getNotStoppedCount, but counts rows whose state column is not 0.
     */
    private long getNotActiveCount() {
		TorrentSQLHelper torrentsDB = TorrentSQLHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = torrentsDB.getReadableDatabase();
		String sql = "SELECT COUNT(*) FROM torrents WHERE state != 0";
		SQLiteStatement statement = db.compileStatement(sql);
		long result = statement.simpleQueryForLong();
		statement.close();
		return result;
    }

    /**
     * Stop-all is enabled when any row's state is not 1 and start-all when any row's state is not
     * 0. With an empty table both are disabled and show their disabled icons.
     */
    private void setActionBarItemVisibility () {
    	if (getNotStoppedCount() > 0) {
			itemStopAll.setEnabled(true);
			itemStopAll.setIcon(PrefUtils.getDrawableRes(this, "ic_action_playback_stop"));
		} else {
			itemStopAll.setEnabled(false);
			itemStopAll.setIcon(PrefUtils.getDrawableRes(this, "ic_action_playback_stop_disabled"));
		}
        if (getNotActiveCount() > 0) {
			itemStartAll.setEnabled(true);
			itemStartAll.setIcon(PrefUtils.getDrawableRes(this, "ic_action_playback_play"));
		} else {
			itemStartAll.setEnabled(false);
			itemStartAll.setIcon(PrefUtils.getDrawableRes(this, "ic_action_playback_play_disabled"));
		}
    }
	
	@Override
	public void onStateChanged(int state, String hash) {
		if (mDownloadService == null) {
			bindService(new Intent(getApplicationContext(), DownloadService.class), mConnection, 0);
		}
	}

    /**
     * Used by AddMagnetDialog to fetch the service when it is rebuilt without newInstance.
     */
    public DownloadService getDownloadService() {
    	return mDownloadService;
    }
    
    /**
     * Shows one TorrentListFragment per tab by attaching and detaching it within the tab-change
     * transaction the ActionBar supplies.
     */
    public static class TabListener implements ActionBar.TabListener {
        private final Activity mActivity;
        private final String mTag;
        private final Bundle mArgs;
        /**
         * Either a fragment found under mTag at construction or one created on first selection;
         * after that it is reused and never replaced.
         */
        private Fragment mFragment;

        /**
         * Constructor used each time a new tab is created.
         * @param activity  The host Activity, used to instantiate the fragment
         * @param tag  The identifier tag for the fragment
         */
        public TabListener(Activity activity, String tag) {
            this(activity, tag, null);
        }

        /**
         * Constructor used each time a new tab is created.
         * @param activity  The host Activity, used to instantiate the fragment
         * @param tag  The identifier tag for the fragment
         * @param args  Arguments to pass to the fragment
         */
        public TabListener(Activity activity, String tag, Bundle args) {
            mActivity = activity;
            mTag = tag;
            mArgs = args;

            // Check to see if we already have a fragment for this tab, probably
            // from a previously saved state. If so, deactivate it, because our
            // initial state is that a tab isn't shown.
            mFragment = activity.getFragmentManager().findFragmentByTag(mTag);
            if (mFragment != null && !mFragment.isDetached()) {
                FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
                ft.detach(mFragment);
                ft.commit();
            }
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (mFragment == null) {
                // If not, instantiate and add it to the activity
                mFragment = Fragment.instantiate(mActivity, TorrentListFragment.class.getName(), mArgs);
                // It is added to the activity's content root under mTag, the tag the rest of the
                // activity uses to find it; mArgs is null for the two-argument constructor used
                // here.
                ft.add(android.R.id.content, mFragment, mTag);
            } else {
                // If it exists, simply attach it in order to show it
                ft.attach(mFragment);
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (mFragment != null) {
                // Detach the fragment, because another one is being attached
                ft.detach(mFragment);
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // User selected the already selected tab. Usually do nothing.
        }
    }
}
