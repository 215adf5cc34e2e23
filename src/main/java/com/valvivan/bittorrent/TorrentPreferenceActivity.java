package com.valvivan.bittorrent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Settings screen that keeps each preference's summary in step with its stored value. While bound
 * to DownloadService, it also pushes network changes to the service.
 */
public class TorrentPreferenceActivity extends PreferenceActivity 
implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	private static final String TAG = "TorrentPreferenceActivity";
	
	// NETWORK
	public static final String NETWORK_PORT = "net_port";
	public static final String NETWORK_DHT = "net_dht";
	public static final String NETWORK_UPNP = "net_upnp";
	public static final String NETWORK_LDS = "net_lds";
	public static final String NETWORK_NAT_PNP = "net_nat_pnp";
	public static final String NETWORK_POLICY = "net_policy";
	public static final String NETWORK_PORT_OLD = "net_port_old";
	public static final String NETWORK_PORT_DEFAULT = "6890";
	public static final String NETWORK_PORT_OLD_DEFAULT = "6890";
	public static final String NETWORK_DOWNLOAD_SPEED = "net_download_speed";
	public static final String NETWORK_UPLOAD_SPEED = "net_upload_speed";
	public static final String NETWORK_MAX_CONNECTIONS = "net_max_connections";
	public static final int NETWORK_POLICY_DEFAULT_INDEX = 0;
	
	public static final int NETWORK_POLICY_MOBILE_PLUS_WIFI_INDEX = 0;
	public static final int NETWORK_POLICY_WIFI_ONLY_INDEX = 1;
	
	// SYSTEM
	public static final String THEME = "pre_theme";
	public static final String VERSION = "version";
	public static final String PREF_TID = "pref_tid";
	public static final String NOTIFICATION_SOUND = "notification_sound";
	public static final String NOTIFICATION_ENABLED = "notification_enabled";
	public static final String DOWNLOAD_FOLDER = "download_folder";
	public static final String DOWNLOAD_FOLDER_DEFAULT = "/Torrentex";
	
	// the maximum number of tid values
	public static final int PREF_TID_MAX = 555555;
	// the default tid value
	public static final int PREF_TID_DEFAULT = 0;
	// the default value of notification enabled
	public static final Boolean NOTIFICATION_ENABLED_DEFAULT = true;
	// the default value of notification sound
	public static final Boolean NOTIFICATION_SOUND_DEFAULT = false;
	// the default index of theme item
	public static final int THEME_DEFAULT_INDEX = 0;
	
	private Preference mDownloadFolder;
	private EditTextPreference mNetworkPort;
	private SeekBarPreference mDownloadSpeedLimit;
	private SeekBarPreference mUploadSpeedLimit;
	private ListPreference mNetworkPolicy;
	private ListPreference mTheme;
	
	private ServiceConnection mConnection;
	private DownloadService mDownloadService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences); 
		
		Context context = getApplicationContext();   
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The listener is registered on the default shared preferences, so every stored change
        // reaches onSharedPreferenceChanged while the screen exists (onDestroy unregisters it).
        // This includes the port values this class writes back there.
        prefs.registerOnSharedPreferenceChangeListener(this);
		
        /* Set version string on summary. */
        Preference mVersion = findPreference(VERSION);
        try {
			mVersion.setTitle(this.getResources().getString(R.string.app_name) + " " 
					+ context.getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
        /* Set service parameters on summary. */
		mDownloadFolder = findPreference(DOWNLOAD_FOLDER);
		// A stored path starting with "/mnt/" is shown without "/mnt", so "/mnt/sdcard/Torrentex"
		// appears as "/sdcard/Torrentex". Only the summary text changes; the stored path keeps the
		// prefix.
		if (prefs.getString(DOWNLOAD_FOLDER, Util.getDefaultDownloadPath()).indexOf("/mnt/")==0)
			mDownloadFolder.setSummary(prefs.getString(DOWNLOAD_FOLDER, Util.getDefaultDownloadPath()).replaceFirst("/mnt", ""));
		else
			mDownloadFolder.setSummary(prefs.getString(DOWNLOAD_FOLDER, Util.getDefaultDownloadPath()));
		
        /* Set network parameters on summary. */
		mNetworkPort = (EditTextPreference) findPreference(NETWORK_PORT);
		// Summary and editor text both come from the stored port, or "6890" when none is stored.
		mNetworkPort.setSummary(prefs.getString(NETWORK_PORT, NETWORK_PORT_DEFAULT));
		mNetworkPort.setText(prefs.getString(NETWORK_PORT, NETWORK_PORT_DEFAULT));
		
		mDownloadSpeedLimit = (SeekBarPreference) findPreference(NETWORK_DOWNLOAD_SPEED);
		// A stored limit of 0 means unlimited. Any other value is multiplied by 1000 before
		// formatting, so 50 reaches getSpeedString as 50000.
		if (prefs.getInt(NETWORK_DOWNLOAD_SPEED, 0)==0)
			mDownloadSpeedLimit.setSummary(this.getResources().getString(R.string.pref_speed_unlimited));
		else
			mDownloadSpeedLimit.setSummary(Util.getSpeedString(prefs.getInt(NETWORK_DOWNLOAD_SPEED, 0)*1000));
		
		mUploadSpeedLimit = (SeekBarPreference) findPreference(NETWORK_UPLOAD_SPEED);
		if (prefs.getInt(NETWORK_UPLOAD_SPEED, 0)==0)
			mUploadSpeedLimit.setSummary(this.getResources().getString(R.string.pref_speed_unlimited));
		else
			mUploadSpeedLimit.setSummary(Util.getSpeedString(prefs.getInt(NETWORK_UPLOAD_SPEED, 0)*1000));
		
		// The stored value, or the item value at NETWORK_POLICY_DEFAULT_INDEX, is looked up in the
		// value array, and that index picks the label from pref_network_policy_items. Both arrays
		// must therefore list items in the same order. A stored value missing from the value array
		// gives index -1, and the label lookup throws.
		mNetworkPolicy = (ListPreference) findPreference(NETWORK_POLICY);
		// Set summary to be the user-description for the selected value		
		mNetworkPolicy.setSummary(this.getResources().getStringArray(R.array.pref_network_policy_items)
				[mNetworkPolicy.findIndexOfValue(prefs.getString(NETWORK_POLICY, this.getResources()
						.getStringArray(R.array.pref_network_policy_item_values)[NETWORK_POLICY_DEFAULT_INDEX]))]);
		// Select the stored value, falling back to the default item value
		mNetworkPolicy.setValueIndex(mNetworkPolicy.findIndexOfValue(prefs.getString(NETWORK_POLICY, this.getResources()
				.getStringArray(R.array.pref_network_policy_item_values)[NETWORK_POLICY_DEFAULT_INDEX])));
		
		
		// The same index rule applies here: pref_theme_items and pref_theme_item_values must stay
		// in matching order.
		mTheme = (ListPreference) findPreference(THEME);
		// Set summary to be the user-description for the selected value		
		mTheme.setSummary(this.getResources().getStringArray(R.array.pref_theme_items)
				[mTheme.findIndexOfValue(prefs.getString(THEME, this.getResources()
						.getStringArray(R.array.pref_theme_item_values)[THEME_DEFAULT_INDEX]))]);
		// Select the stored value, falling back to the default item value
		mTheme.setValueIndex(mTheme.findIndexOfValue(prefs.getString(THEME, this.getResources()
				.getStringArray(R.array.pref_theme_item_values)[THEME_DEFAULT_INDEX])));
		
		// mDownloadService is null until the connection completes, and is cleared again on
		// disconnect and in onStop. Every use of it must check for null.
		mConnection = new ServiceConnection() {
		    public void onServiceConnected(ComponentName className, IBinder service) {
		    	// This is called when the connection with the service has been
		    	// established, giving us the service object we can use to
		    	// interact with the service.  Because we have bound to a explicit
		    	// service that we know is running in our own process, we can
		    	// cast its IBinder to a concrete class and directly access it.
		    	Util.debug(TAG, "service connected+");
		    	mDownloadService = ((DownloadService.LocalBinder)service).getService();
		    	
		    }
	    	public void onServiceDisconnected(ComponentName className) {
		        // This is called when the connection with the service has been
		        // unexpectedly disconnected -- that is, its process crashed.
	    		mDownloadService = null;
		    }
		};
		
	}

	protected void onResume() {
		super.onResume();
		Util.debug(TAG, "onResume");
		// The service is bound only while some torrent row is not in state 1. Flags 0 omit
		// BIND_AUTO_CREATE, so a service that is not running is not started and mDownloadService
		// stays null.
		if (TorrentSQLHelper.getActiveTorrentCount(TorrentPreferenceActivity.this)>0)
			bindService(new Intent(getApplicationContext(), DownloadService.class), 
					mConnection, 0);
		Util.debug(TAG, "onResume end");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Util.debug(TAG, "onStop");
		try {
			// unbindService throws a RuntimeException when nothing is bound, for example when
			// onResume found no active torrent. That case is caught, and the screen stops
			// normally.
			unbindService(mConnection);
			mDownloadService = null;
			Util.debug(TAG, "oStop after");
		} catch (java.lang.RuntimeException e) {
			Util.debug(TAG, "unbind RuntimeException");
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Util.debug(TAG, "onSharedPreferenceChanged");
		
		/* Set service parameters on summary. */
		if (key.equals(DOWNLOAD_FOLDER)){			
			if (prefs.getString(DOWNLOAD_FOLDER, Util.getDefaultDownloadPath()).indexOf("/mnt/")==0)
				mDownloadFolder.setSummary(prefs.getString(DOWNLOAD_FOLDER, Util.getDefaultDownloadPath()).replaceFirst("/mnt", ""));
			else
				mDownloadFolder.setSummary(prefs.getString(DOWNLOAD_FOLDER, Util.getDefaultDownloadPath()));
			
		}
		
		/* Set network parameters on summary. */
		if (key.equals(NETWORK_PORT)){
			// An empty port or one above 65535 (any with more than five digits, even one beyond an
			// int) is replaced by the last accepted port (NETWORK_PORT_OLD, or "6890" if none). Any
			// other value becomes the new last accepted port. Writing NETWORK_PORT back calls this
			// listener again with the restored value, which then takes the last branch.
			String tempNetworkPort= prefs.getString(NETWORK_PORT, NETWORK_PORT_DEFAULT);
			// network port value cannot be greater than 65535
			if (tempNetworkPort.isEmpty()){
				SharedPreferences.Editor ed = prefs.edit();
				ed.putString(NETWORK_PORT, prefs.getString(NETWORK_PORT_OLD, NETWORK_PORT_OLD_DEFAULT));
				ed.commit();
			}
			else if (tempNetworkPort.length() > 5 || Integer.valueOf(prefs.getString(NETWORK_PORT, NETWORK_PORT_DEFAULT)) > 65535){
				SharedPreferences.Editor ed = prefs.edit();
				ed.putString(NETWORK_PORT, prefs.getString(NETWORK_PORT_OLD, NETWORK_PORT_OLD_DEFAULT));
				ed.commit();
			}
			else{
				SharedPreferences.Editor ed = prefs.edit();
				ed.putString(NETWORK_PORT_OLD, prefs.getString(NETWORK_PORT, NETWORK_PORT_OLD_DEFAULT));
				ed.commit();
			}
			// Summary and editor text are read after any revert, so the dialog reopens showing the
			// accepted port.
			mNetworkPort.setSummary(prefs.getString(NETWORK_PORT, NETWORK_PORT_DEFAULT));
			mNetworkPort.setText(prefs.getString(NETWORK_PORT, NETWORK_PORT_DEFAULT));
			// The session and network mode are reapplied only while bound; otherwise the new value
			// is just stored and the service never sees it here.
			if (mDownloadService!=null){
				mDownloadService.setSession();
				mDownloadService.setMobileOrWifiPlusMobile();
			}
		}
		
		if (key.equals(NETWORK_DOWNLOAD_SPEED)){
			if (prefs.getInt(NETWORK_DOWNLOAD_SPEED, 0)==0)
				mDownloadSpeedLimit.setSummary(this.getResources().getString(R.string.pref_speed_unlimited));
			else
				mDownloadSpeedLimit.setSummary(Util.getSpeedString(prefs.getInt(NETWORK_DOWNLOAD_SPEED, 0)*1000));
			if (mDownloadService!=null){
				mDownloadService.setSession();
				mDownloadService.setMobileOrWifiPlusMobile();
			}
		}
		
		if (key.equals(NETWORK_UPLOAD_SPEED)){
			if (prefs.getInt(NETWORK_UPLOAD_SPEED, 0)==0)
				mUploadSpeedLimit.setSummary(this.getResources().getString(R.string.pref_speed_unlimited));
			else
				mUploadSpeedLimit.setSummary(Util.getSpeedString(prefs.getInt(NETWORK_UPLOAD_SPEED, 0)*1000));
			if (mDownloadService!=null){
				mDownloadService.setSession();
				mDownloadService.setMobileOrWifiPlusMobile();
			}
		}

		if (key.equals(NETWORK_POLICY)) {
			// Set summary to be the user-description for the selected value
			mNetworkPolicy.setSummary(this.getResources().getStringArray(R.array.pref_network_policy_items)
					[mNetworkPolicy.findIndexOfValue(prefs.getString(NETWORK_POLICY, this.getResources()
							.getStringArray(R.array.pref_network_policy_item_values)[NETWORK_POLICY_DEFAULT_INDEX]))]);
			// A policy change only reapplies the network mode; the session itself is left as it
			// is.
			if (mDownloadService!=null)
				mDownloadService.setMobileOrWifiPlusMobile();

		}
		
		/* Set UI theme variables on summary. */
		if (key.equals(THEME)) {
			// Set summary to be the user-description for the selected value
			mTheme.setSummary(this.getResources().getStringArray(R.array.pref_theme_items)
					[mTheme.findIndexOfValue(prefs.getString(THEME, this.getResources()
							.getStringArray(R.array.pref_theme_item_values)[THEME_DEFAULT_INDEX]))]);
		}
	}

	
}
