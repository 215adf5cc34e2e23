/*
 * Exercises the preference screen as a user would. Values are written to the default shared
 * preferences or set through the screen's own dialogs, and then the summaries, the stored values
 * and the running engine are checked. The static helpers click, find and idle tap a preference's
 * row, dig a view out of a dialog, and run the main looper so that posted work and dialog results
 * land before the assertions; ThemeTest reuses them. Tests that start the service leave a live
 * engine session, which tearDown aborts.
 */
package com.valvivan.bittorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.Socket;

/** Job 8: the settings screen, each setting changed as a user does, and the changes reaching a bound service. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The application's default shared preferences, the same store the screen writes, so tests can
	 * set values before it opens and read what it stored afterwards.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Fixtures.freshDatabase();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		DownloadService.mLibTorrent.AbortSession();
	}

	@Test
	public void summariesShowStoredValuesAndSwitchesAreStored() {
		// Values are committed before the activity is built, so the summaries below show them as
		// loaded rather than as changed.
		prefs.edit().putString("download_folder", "/mnt/sdcard/Films").putString("net_port", "7001")
				.putInt("net_download_speed", 50).putString("net_policy", "wifi_only")
				.putString("pre_theme", "Theme.zth").commit();
		TorrentPreferenceActivity a = Robolectric.setupActivity(TorrentPreferenceActivity.class);
		// The summary drops the stored path's /mnt prefix: /mnt/sdcard/Films is shown as
		// /sdcard/Films.
		assertEquals("/sdcard/Films", a.findPreference("download_folder").getSummary());
		assertEquals("7001", a.findPreference("net_port").getSummary());
		// Download speed is stored as an int in kB/s, so 50 shows as 50 kB/s; upload speed was
		// never set and shows Unlimited.
		assertEquals("50 kB/s", a.findPreference("net_download_speed").getSummary());
		assertEquals("Unlimited", a.findPreference("net_upload_speed").getSummary());
		assertEquals("Wi-Fi only", a.findPreference("net_policy").getSummary());
		assertEquals("Light", a.findPreference("pre_theme").getSummary());
		assertEquals("BitTorrent 1.0", a.findPreference("version").getTitle());
		// the switches store under the keys DownloadService reads for its finished notification
		click(a, a.findPreference("notification_enabled"));
		click(a, a.findPreference("notification_sound"));
		assertFalse(prefs.getBoolean("notification_enabled", true));
		assertTrue(prefs.getBoolean("notification_sound", false));
	}

	/** Issue 3: the seek bar stores kB/s as an int, which the screen then shows; Cancel stores nothing. */
	@Test
	public void seekBarStoresLimitThatTheScreenShows() {
		TorrentPreferenceActivity a = Robolectric.setupActivity(TorrentPreferenceActivity.class);
		// A stored 1000 kB/s is shown as 1 MB/s, so the summary scales units by 1000.
		setLimit(a, "net_upload_speed", 1000, AlertDialog.BUTTON_POSITIVE);
		assertEquals(1000, prefs.getInt("net_upload_speed", -1));
		assertEquals("1 MB/s", a.findPreference("net_upload_speed").getSummary());
		// The negative button closes without storing, so the stored 1000 survives even though the
		// bar was moved to 0.
		setLimit(a, "net_upload_speed", 0, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1000, prefs.getInt("net_upload_speed", -1));
		// A 0 kB/s stored through the positive button shows as Unlimited, the same as an unset
		// limit.
		setLimit(a, "net_upload_speed", 0, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Unlimited", a.findPreference("net_upload_speed").getSummary());
	}

	/** Issue 16: a port of ten or more digits, beyond an int, goes back too. */
	@Test
	public void portAboveRangeOrEmptyGoesBackToLastAcceptedPort() {
		TorrentPreferenceActivity a = Robolectric.setupActivity(TorrentPreferenceActivity.class);
		EditTextPreference port = (EditTextPreference) a.findPreference("net_port");
		// The first value, 65535, is accepted and becomes the last accepted port. Each later one
		// is one above the range, empty, or eleven digits beyond an int, and each has to leave
		// 65535 in the store, the summary and the edit text.
		for (String typed : new String[] { "65535", "65536", "", "99999999999" }) {
			typePort(a, typed);
			assertEquals("65535", prefs.getString("net_port", null));
			assertEquals("65535", port.getSummary());
			assertEquals("65535", port.getText());
		}
	}

	@Test
	public void licenceDialogShowsTheLibtorrentLicence() {
		TorrentPreferenceActivity a = Robolectric.setupActivity(TorrentPreferenceActivity.class);
		// Clicks every LibtorrentLicenseDialogPreference on the top level of the screen, so the
		// latest dialog is the licence read below.
		for (int i = 0; i < a.getPreferenceScreen().getPreferenceCount(); i++)
			if (a.getPreferenceScreen().getPreference(i) instanceof LibtorrentLicenseDialogPreference)
				click(a, a.getPreferenceScreen().getPreference(i));
		String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
		assertTrue(text.startsWith("Copyright 2003-2020, Arvid Norberg"));
		assertTrue(text.contains("Redistribution and use in source and binary forms"));
	}

	/**
	 * With a torrent not stopped the screen binds the running service; an accepted port, a new
	 * limit and the network policy then reach its engine. libtorrent does not limit loopback
	 * peers, so the limit's witness is a port stored before the screen opened: the session
	 * listens on it once the limit change has set the session again.
	 */
	@Test
	public void changesReachTheBoundService() throws Exception {
		// A row in state 2 counts as not stopped, which makes the screen bind the running service.
		ContentValues row = new ContentValues();
		row.put("name", "paused");
		row.put("state", 2);
		row.put("hash_info", "0123456789012345678901234567890123456789");
		row.put("type", 0);
		row.put("file_priorities", "");
		TorrentSQLHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("torrents", null, row);
		Fixtures.startService();
		// Port 7002 is committed after the service has started and before the screen opens, so
		// nothing has applied it yet and no socket listens there.
		prefs.edit().putString("net_port", "7002").commit();
		TorrentPreferenceActivity a = Robolectric.setupActivity(TorrentPreferenceActivity.class);
		assertFalse(listening(7002));
		// Changing a limit sets the session again, which also picks up the stored port; listening
		// on 7002 therefore shows that the limit change reached the engine.
		setLimit(a, "net_download_speed", 50, AlertDialog.BUTTON_POSITIVE);
		assertTrue(Fixtures.waitFor(() -> listening(7002), 10000));
		typePort(a, "7003");
		assertTrue(Fixtures.waitFor(() -> listening(7003), 10000));
		// Robolectric's device is on mobile data: Wi-Fi only pauses the session
		assertFalse(DownloadService.mLibTorrent.GetSessionStatus().paused);
		click(a, a.findPreference("net_policy"));
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Item 1 of the network policy list is stored as wifi_only, as the next assertion checks.
		items.performItemClick(null, 1, 1);
		idle();
		assertEquals("wifi_only", prefs.getString("net_policy", null));
		assertTrue(DownloadService.mLibTorrent.GetSessionStatus().paused);
	}

	/**
	 * Tries a TCP connection to the loopback port and closes it at once; any failure to connect
	 * counts as not listening.
	 */
	private static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Opens the limit dialog for key, sets its seek bar to kBs and presses the given button, then
	 * runs the looper so the stored value and the summary are current.
	 */
	private void setLimit(PreferenceActivity a, String key, int kBs, int button) {
		click(a, a.findPreference(key));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) find(d.getWindow().getDecorView(), SeekBar.class)).setProgress(kBs);
		d.getButton(button).performClick();
		idle();
	}

	/**
	 * Opens the port dialog, replaces its text and presses OK; whether the value is kept is left
	 * to the preference's own checks.
	 */
	private void typePort(PreferenceActivity a, String port) {
		EditTextPreference p = (EditTextPreference) a.findPreference("net_port");
		click(a, p);
		p.getEditText().setText(port);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Taps the preference's row in the settings list. */
	static void click(PreferenceActivity a, Preference p) {
		// Finds the row by comparing adapter items by identity, so a preference that is not in the
		// top-level list is never clicked and no error is raised. The looper then runs so the
		// opened dialog or the stored change is in place.
		ListView list = a.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == p)
				list.performItemClick(null, i, i);
		idle();
	}

	/**
	 * Searches depth-first from v through nested ViewGroups and returns the first view of type in
	 * pre-order, or null when there is none.
	 */
	static View find(View v, Class<?> type) {
		if (type.isInstance(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	/**
	 * Runs everything queued on the main looper, so posted listener work and dialog results land
	 * before the next assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
