/*
 * Static helpers that keep no state apart from a font cache. Paths lie under the app's files,
 * cache and external storage folders. The size, speed and ETA strings share decimal units (K =
 * 1000) and read their unit words from resources through TorrentApplication.getAppContext(), so
 * that context must be available before they are called. getETA yields the seconds that
 * getETAString formats, and -1 means unknown to both of them.
 */
package com.valvivan.bittorrent;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Static helpers: debug logging, the app's internal file paths, storage, copying, the size, speed
 * and time strings, and the Roboto fonts from assets/fonts.
 */
public class Util {

	/**
	 * Filled on the first request for a name and never cleared.
	 */
	private static final HashMap<String, Typeface> mTypefaces = new HashMap<String, Typeface>();

	// Sizes and speeds count 1000 bytes to the kB, as the settings screen does for its kB/s limits.
	private static final double K = 1000;

	public static void debug(String tag, String msg) {
		if (BuildConfig.DEBUG)
			Log.d(tag, msg);
	}

	/* the app's own copy of a torrent file, named by its hash */
	public static String getTorrentFileInternalPath(String hash, Context context) {
		return context.getFilesDir().getAbsolutePath() + "/" + hash + ".torrent";
	}

	/* the folder holding <hash>.fastresume files; it is created when missing */
	public static String getResumeDirInternalPath(Context context) {
		File dir = new File(context.getFilesDir(), "resume");
		// mkdirs does nothing when the folder exists, so every call can run it.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static String getTempFileInternalPath(Context context, String name) {
		return context.getCacheDir().getAbsolutePath() + "/" + name;
	}

	public static String getDefaultDownloadPath() {
		// The default folder is appended with no separator, so it has to start with "/" to form a
		// path.
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ TorrentPreferenceActivity.DOWNLOAD_FOLDER_DEFAULT;
	}

	/* the path as shown to the user: a leading "/mnt" is dropped from "/mnt/..." */
	public static String getSDcardPath(String path) {
		// Only a leading "/mnt/" counts: "/mnt/sdcard/x" becomes "/sdcard/x", while "/data/mnt/x"
		// and "/mnt" alone are unchanged.
		if (path.indexOf("/mnt/") == 0)
			return path.replaceFirst("/mnt", "");
		return path;
	}

	/* free bytes; StatFs throws IllegalArgumentException when the folder can't be read */
	public static long getStorageFreeSpace(String path) {
		StatFs stat = new StatFs(path);
		// The cast comes before the multiplication, so 1,000,000 blocks of 4096 bytes does not
		// overflow int.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}

	/* external storage and the secondary storage folders Android lists in SECONDARY_STORAGE */
	public static HashSet<String> getStorageSet() {
		HashSet<String> storageSet = new HashSet<String>();
		storageSet.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		// Colon-separated; empty pieces from "::" or a trailing colon are skipped, and the set
		// drops a folder listed twice.
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null)
			for (String s : secondary.split(":"))
				if (s.length() > 0)
					storageSet.add(s);
		return storageSet;
	}

	public static boolean copyFile(String from, String to) throws IOException {
		InputStream in = new FileInputStream(from);
		OutputStream out = new FileOutputStream(to);
		byte[] buf = new byte[8192];
		int len;
		// read returns -1 at the end, which ends the loop; the method returns true or throws.
		while ((len = in.read(buf)) > 0)
			out.write(buf, 0, len);
		in.close();
		out.close();
		return true;
	}

	private static String getString(int resId) {
		return TorrentApplication.getAppContext().getString(resId);
	}

	private static String format(double value) {
		// At most one decimal and no trailing zero: 51.005 gives "51", and 4.096 gives "4.1".
		return new DecimalFormat("0.#").format(value);
	}

	/* below 1 MB in kB, below 1 GB in MB, otherwise in GB */
	public static String getSizeString(long bytes) {
		// The unit is chosen before rounding, so 999999 bytes gives 999.999, which prints as
		// "1000" kB.
		if (bytes < K * K)
			return format(bytes / K) + " " + getString(R.string.size_kb);
		if (bytes < K * K * K)
			return format(bytes / (K * K)) + " " + getString(R.string.size_mb);
		return format(bytes / (K * K * K)) + " " + getString(R.string.size_gb);
	}

	/* below 1 MB/s in kB/s, otherwise in MB/s */
	public static String getSpeedString(long bytesPerSecond) {
		if (bytesPerSecond < K * K)
			return format(bytesPerSecond / K) + " " + getString(R.string.speed_kbs);
		return format(bytesPerSecond / (K * K)) + " " + getString(R.string.speed_mbs);
	}

	/* seconds left for the wanted bytes not yet done, or -1 when nothing is coming in */
	public static long getETA(float progress, long totalWanted, int downloadRate) {
		// A zero or negative rate gives -1 and never reaches the division.
		if (downloadRate <= 0)
			return -1;
		// progress is a fraction from 0 to 1; with 10000000 bytes wanted, progress 0.75 and 50000
		// B/s, 2500000 / 50000 = 50 s, and the integer division drops any remainder.
		return (long) (totalWanted * (1.0 - progress)) / downloadRate;
	}

	/* the two largest units, e.g. "1d 2h", "3h 0m", "5m 7s", "9s"; "∞" for an unknown ETA */
	public static String getETAString(long eta) {
		if (eta < 0)
			return "\u221E";
		// 93784 s gives 1 day, 26 % 24 = 2 hours, 1563 % 60 = 3 minutes and 4 seconds, so only the
		// day and hour are shown.
		long days = eta / 86400, hours = eta / 3600 % 24, minutes = eta / 60 % 60, seconds = eta % 60;
		String d = getString(R.string.time_day), h = getString(R.string.time_hour),
				m = getString(R.string.time_minute), s = getString(R.string.time_second);
		if (days > 0)
			return days + d + " " + hours + h;
		if (hours > 0)
			return hours + h + " " + minutes + m;
		if (minutes > 0)
			return minutes + m + " " + seconds + s;
		return seconds + s;
	}

	/* a font from assets/fonts, loaded once */
	private static Typeface getTypeface(Context context, String name) {
		Typeface typeface = mTypefaces.get(name);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
			mTypefaces.put(name, typeface);
		}
		return typeface;
	}

	public static Typeface getTypefaceRobotoThin(Context context) {
		return getTypeface(context, "Roboto-Thin");
	}

	public static Typeface getTypefaceRobotoLight(Context context) {
		return getTypeface(context, "Roboto-Light");
	}

	public static Typeface getTypefaceRobotoRegular(Context context) {
		return getTypeface(context, "Roboto-Regular");
	}

	public static Typeface getTypefaceRobotoMedium(Context context) {
		return getTypeface(context, "Roboto-Medium");
	}

	public static Typeface getTypefaceRobotoCondensedRegular(Context context) {
		return getTypeface(context, "RobotoCondensed-Regular");
	}

	public static Typeface getTypefaceRobotoCondensedBold(Context context) {
		return getTypeface(context, "RobotoCondensed-Bold");
	}
}
