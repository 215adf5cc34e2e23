/*
 * Checks that the pre_theme preference restyles the app. Changing it from the settings screen
 * finishes the open list, which restarts in the new theme, and that theme's menu icons and dialogs
 * use its resources. The second test calls PrefUtils directly, first with the preference unset and
 * then with each stored value, and compares the style, layout and drawable ids it resolves. Dialog
 * clicks and looper runs come from SettingsTest's static helpers.
 */
package com.valvivan.bittorrent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: the theme chosen in the settings restyles the list, its icons and its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
	// TorrentListFragmentActivity's menu item ids
	private static final int ADD = 0, OPTIONS = 1, ADD_MAGNET = 5;

	@Before
	public void setUp() throws Exception {
		Fixtures.freshDatabase();
	}

	@Test
	public void choosingTheOtherThemeRestartsTheListInIt() {
		// Built through a controller rather than setupActivity so the test can pause, stop and
		// later restart this same list, as leaving for the settings screen does.
		ActivityController<TorrentListFragmentActivity> list = Robolectric.buildActivity(TorrentListFragmentActivity.class).setup();
		// The Options item only asks for the settings activity; its intent is taken and used to
		// build that screen.
		shadowOf(list.get()).clickMenuItem(OPTIONS);
		Intent options = shadowOf(list.get()).getNextStartedActivity();
		list.pause().stop();
		TorrentPreferenceActivity settings = Robolectric.buildActivity(TorrentPreferenceActivity.class, options).setup().get();
		SettingsTest.click(settings, settings.findPreference("pre_theme"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		// Item 1 of the theme list, once stored and run through the looper, is the theme whose
		// summary reads Light and which the restarted list uses as Theme_zth.
		SettingsTest.idle();
		assertEquals("Light", settings.findPreference("pre_theme").getSummary());
		// Back in the foreground, the list sees the changed theme, finishes itself and starts a
		// fresh copy, whose intent is then built into the new activity.
		list.restart().start().resume();
		assertTrue(list.get().isFinishing());
		Intent restart = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(TorrentListFragmentActivity.class.getName(), restart.getComponent().getClassName());

		TorrentListFragmentActivity zth = Robolectric.buildActivity(TorrentListFragmentActivity.class, restart).setup().get();
		assertEquals(R.style.Theme_zth, zth.getThemeResId());
		// Menu icons are resolved per theme: the new list's add icon was created from the zth
		// variant.
		assertEquals(R.drawable.ic_action_add_zth, shadowOf(shadowOf(zth).getOptionsMenu().findItem(ADD).getIcon()).getCreatedFromResId());
		shadowOf(zth).clickMenuItem(ADD_MAGNET);
		SettingsTest.idle();
		AlertDialog magnet = (AlertDialog) ShadowDialog.getLatestDialog();
		// The magnet dialog's context carries the zth alert dialog style, and its icon comes from
		// the zth magnet drawable.
		assertEquals(R.style.Theme_AlertDialog_zth, ((ContextThemeWrapper) magnet.getContext()).getThemeResId());
		ImageView icon = (ImageView) magnet.findViewById(R.id.icon);
		assertEquals(R.drawable.ic_action_magnet_zth, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	/** pre_theme (unset, then each value) names the styles, layouts and every icon the screens ask for. */
	@Test
	public void eachThemeFindsItsStylesLayoutsAndIcons() {
		Context c = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// Row 0 is what an unset pre_theme resolves to, the dark resources; row 1 is the zth set.
		// Both rows follow the order of the calls below.
		int[][] expected = {
				{ R.style.Theme_dark, R.style.Theme_dark_Dialog, R.style.Theme_AlertDialog_dark,
						R.layout.alert_dialog_holo_dark, R.layout.alert_dialog_holo_magnet_dark,
						R.layout.tab_indicator_holo_dark, R.drawable.ic_action_add_dark },
				{ R.style.Theme_zth, R.style.Theme_zth_Dialog, R.style.Theme_AlertDialog_zth,
						R.layout.alert_dialog_holo_zth, R.layout.alert_dialog_holo_magnet_zth,
						R.layout.tab_indicator_holo_zth, R.drawable.ic_action_add_zth } };
		for (int t = 0; t < 2; t++) {
			// On the first pass nothing is written, so the default applies; the second pass stores
			// the value at index 1 of pref_theme_item_values.
			if (t > 0) prefs.edit().putString("pre_theme", c.getResources().getStringArray(R.array.pref_theme_item_values)[t]).commit();
			assertArrayEquals(expected[t], new int[] { PrefUtils.getTheme(c), PrefUtils.getDialogActivityTheme(c),
					PrefUtils.getDialogTheme(c), PrefUtils.getThemeLayout(c, "alert_dialog_holo"),
					PrefUtils.getThemeLayout(c, "alert_dialog_holo_magnet"), PrefUtils.getThemeLayout(c, "tab_indicator_holo"),
					PrefUtils.getDrawableRes(c, "ic_action_add") });
			// the first commit's R.java has the *_disabled play and stop icons for zth only
			for (String icon : new String[] { "ic_action_gear", "ic_action_magnet", "ic_action_overflow",
					"ic_action_playback_play", "ic_action_playback_stop", "ic_action_reload", "ic_action_share",
					"ic_action_tick", "ic_action_trash", "ic_actionmode_overflow", "ic_actionmode_playback_play",
					"ic_actionmode_playback_stop", "ic_actionmode_reload", "ic_actionmode_trash",
					"ic_file_filepicker", "ic_folder_filepicker" })
				assertNotEquals(icon, 0, PrefUtils.getDrawableRes(c, icon));
		}
	}
}
