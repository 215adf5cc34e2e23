/*
 * Maps the theme stored under the "pre_theme" preference to resource ids at run time. Each method
 * reads the stored style name, falling back to the THEME_DEFAULT_INDEX entry of
 * pref_theme_item_values. It rewrites that name into a resource name and resolves it in this
 * package with getIdentifier, which returns 0 when no such resource exists.
 */
package com.valvivan.bittorrent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtils {

    public static final String TORRENT_LIST_FILE = "torrent_list";
    private static final String TAG = "PrefUtils";

	public static int getTheme(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String value = prefs.getString("pre_theme", c.getResources().getStringArray(R.array.pref_theme_item_values)[TorrentPreferenceActivity.THEME_DEFAULT_INDEX]);
		return c.getResources().getIdentifier(value, "style", c.getPackageName());
	}

	public static int getDrawableRes(Context c, String img) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// "Theme." becomes "_" and the result is appended to the image name, so "icon" with
		// "Theme.Foo" looks up drawable "icon_Foo".
		String value = prefs.getString("pre_theme", c.getResources().getStringArray(R.array.pref_theme_item_values)[TorrentPreferenceActivity.THEME_DEFAULT_INDEX]).replace("Theme.", "_");
		value = img + value;
		return c.getResources().getIdentifier(value, "drawable", c.getPackageName());
	}

	public static int getThemeLayout(Context c, String layout) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// Same rewrite for layouts: "tab_indicator_holo" with "Theme.Foo" gives layout
		// "tab_indicator_holo_Foo".
		String value = prefs.getString("pre_theme", c.getResources().getStringArray(R.array.pref_theme_item_values)[TorrentPreferenceActivity.THEME_DEFAULT_INDEX]).replace("Theme.", "_");
		value = layout + value;
		return c.getResources().getIdentifier(value, "layout", c.getPackageName());
	}

	public static int getDialogTheme(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// Every '.' becomes ".AlertDialog.", so "Theme.Foo" resolves to style
		// "Theme.AlertDialog.Foo".
		String value = prefs.getString("pre_theme", c.getResources().getStringArray(R.array.pref_theme_item_values)[TorrentPreferenceActivity.THEME_DEFAULT_INDEX]).replace(".", ".AlertDialog.");
		return c.getResources().getIdentifier(value, "style", c.getPackageName());
	}

	public static int getDialogActivityTheme(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String value = prefs.getString("pre_theme", c.getResources().getStringArray(R.array.pref_theme_item_values)[TorrentPreferenceActivity.THEME_DEFAULT_INDEX]);
		// "Theme.Foo" resolves to style "Theme.Foo.Dialog".
		value = value + ".Dialog";
		return c.getResources().getIdentifier(value, "style", c.getPackageName());
	}
}
