/*
 * Application subclass that applies the saved theme at startup and initialises ACRA crash
 * reporting only when the manifest meta-data flag ACRADebug is true. It also keeps the application
 * context in a static field for code that has no Context of its own.
 */
package com.valvivan.bittorrent;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.acra.ACRA;

public class TorrentApplication extends Application {
	private static Context myContext;

	@Override
	public void onCreate() {
		// apply theme from preferences
		setTheme(PrefUtils.getTheme(this));

		// Starts false, so a missing key or a failed package lookup leaves ACRA uninitialised.
		boolean acraDebugOn = false;
		try {
			ApplicationInfo ai = getApplicationContext().getPackageManager().getApplicationInfo(
					getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
			acraDebugOn = ai.metaData.getBoolean("ACRADebug", false);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The following line triggers the initialization of ACRA
		if (acraDebugOn)
			ACRA.init(this);

		super.onCreate();
		// getAppContext returns null until this line has run.
		myContext = this.getApplicationContext();
	}

	public static Context getAppContext() {
		return myContext;
	}
}
