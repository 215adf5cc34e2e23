/*
 * Drives the real DownloadService under Robolectric against torrents and seeders made by the
 * python helper in Fixtures, and checks what it writes to the database, the notifications and the
 * torrent list. Each test starts from a fresh database with the listen port set to 23456, creates
 * the service through Fixtures.startService, then pumps the main looper with Fixtures.waitFor so
 * the periodic refresh runs while the engine works. Results are read back through query for table
 * columns and through notificationText for posted notifications. The engine object is a static
 * field of DownloadService, so tearDown aborts its session after every test, along with any seeder
 * process.
 */
package com.valvivan.bittorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by tests that start a seeder; tearDown destroys it so the process and its port do
	 * not outlive the test.
	 */
	private Process seeder;

	@Before
	public void setUp() throws Exception {
		Fixtures.freshDatabase();
		// The first test's seeder connects to this port, so the service must listen here; commit
		// writes synchronously, before the service reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("net_port", "23456").commit();
	}

	@After
	public void tearDown() {
		if (seeder != null) seeder.destroy();
		// mLibTorrent is static and is used even before a service exists, so its session is
		// aborted here; otherwise the next test would inherit its torrents.
		DownloadService.mLibTorrent.AbortSession();
	}

	/** A started row downloads from a seeder: live status in the row and the notification, then completion. */
	@Test
	public void downloadsAStartedTorrentFromASeeder() throws Exception {
		File src = Files.createTempDirectory("seed").toFile(), dl = Files.createTempDirectory("dl").toFile();
		File torrent = Fixtures.makeTorrent(src, "film.mkv", "film.mkv:500000");
		String hash = Fixtures.addRow(torrent, dl, 0);
		Fixtures.startService();
		TorrentListFragmentActivity a = Robolectric.setupActivity(TorrentListFragmentActivity.class);
		// The seeder listens on 23457 and itself connects to the app's port 23456 at the given
		// rate, so no tracker is needed.
		seeder = Fixtures.seed(torrent, src, 23457, 23456, 100000);

		ListView list = (ListView) a.findViewById(R.id.list_torrent);
		// The speed regex needs a first digit from 1 to 9: 'Down: 12.5 kB/s' matches and 'Down:
		// 0.8 kB/s' does not, so both the row and the notification must show real traffic.
		assertTrue(Fixtures.waitFor(() -> !TorrentListTest.text(list.getChildAt(0), R.id.item_torrent_down_speed_value).startsWith("0 ")
				&& notificationText(DownloadService.NOTIFICATION_ID).matches("Active torrents: 1 +Down: [1-9][0-9.]* kB/s +Up: .*"), 20000));
		View row = list.getChildAt(0);
		assertEquals("DOWNLOADING", TorrentListTest.text(row, R.id.item_torrent_status));
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_torrent_eta_value).getVisibility());
		assertTrue(TorrentListTest.text(row, R.id.item_torrent_progress).matches("[0-9]+%"));
		// The stored status column is checked against the row text: while the row reads
		// DOWNLOADING, the database holds 3.
		assertEquals("3", query("SELECT status FROM torrents"));

		assertTrue(Fixtures.waitFor(() -> "5".equals(query("SELECT status FROM torrents")), 30000));
		// The condition is always false, so this only keeps the refresh running for two seconds; a
		// completion counted twice would then show in the assertions below.
		Fixtures.waitFor(() -> false, 2000); // later refreshes count nothing more
		assertEquals("1", query("SELECT progress FROM torrents"));
		assertEquals("500000", query("SELECT file_progress FROM file_list"));
		assertEquals(500000, new File(dl, "film.mkv").length());
		// The resume data file is named after the info hash and sits in the app's internal resume
		// folder.
		assertTrue(new File(Util.getResumeDirInternalPath(app), hash + ".fastresume").exists());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("completed_count", 0));
		// Notification id 1 is separate from the service's own id and carries the finished file's
		// name.
		assertEquals("film.mkv", notificationText(1));
		assertEquals(List.of("film.mkv|ACTIVE|SEEDING|100%"), TorrentListTest.rows(a, 1));
	}

	/** A magnet row gets its metadata from a seeder: file list, name, priorities and a generated .torrent. */
	@Test
	public void magnetRowGetsItsFilesAndATorrentFile() throws Exception {
		File src = Files.createTempDirectory("seed").toFile(), dl = Files.createTempDirectory("dl").toFile();
		File torrent = Fixtures.makeTorrent(src, "album", "two.mp3:50000", "cd1/one.mp3:100000");
		// The hash is read straight from the file before any service exists, which works because
		// mLibTorrent is static.
		String hash = DownloadService.mLibTorrent.GetTorrentHash(torrent.getPath());
		// Without peer arguments the seeder only listens; the magnet's x.pe parameter is what
		// points the engine at it.
		seeder = Fixtures.seed(torrent, src, 23457);
		// The row starts as type 1 with has_metadata 0 and the placeholder name 'album?', matching
		// the dn value, so the assertions can tell that the name was replaced from the metadata.
		TorrentSQLHelper.getInstance(app).getWritableDatabase().execSQL("INSERT INTO torrents (name, hash_info, state, save_path, type, tid, uri,"
				+ " has_metadata) VALUES ('album?', ?, 0, ?, 1, 1, ?, 0)", new Object[] { hash, dl.getPath(),
				"magnet:?xt=urn:btih:" + hash + "&dn=album%3F&x.pe=127.0.0.1:23457" });
		Fixtures.startService();

		// The type changing from 1 to 0 marks that the metadata has arrived and the row has been
		// rewritten.
		assertTrue(Fixtures.waitFor(() -> "0".equals(query("SELECT type FROM torrents")), 20000));
		// '11' holds one priority digit per file, and num_files 2 matches the two specs.
		assertEquals("album|11|1|2", query("SELECT name || '|' || file_priorities || '|' || has_metadata || '|' || num_files FROM torrents"));
		// Ordered by file_index, the rows keep the order in which the specs were given, each path
		// under the torrent's name folder: two.mp3 comes first even though cd1/one.mp3 sorts
		// before it.
		assertEquals("album/two.mp3|50000,album/cd1/one.mp3|100000",
				query("SELECT group_concat(file_name || '|' || file_size) FROM (SELECT * FROM file_list ORDER BY file_index)"));
		// The generated .torrent must hash back to the magnet's hash, which shows its info part
		// matches the seeder's torrent.
		assertEquals(hash, DownloadService.mLibTorrent.GetTorrentHash(Util.getTorrentFileInternalPath(hash, app)));
	}

	/** A paused magnet still without metadata goes back into the session from its uri, still paused. */
	@Test
	public void pausedMagnetWithoutMetadataIsAddedPaused() throws Exception {
		// No seeder is started for this made-up hash, so the magnet can never get its metadata.
		String hash = "0123456789abcdef0123456789abcdef01234567";
		TorrentSQLHelper.getInstance(app).getWritableDatabase().execSQL("INSERT INTO torrents (name, hash_info, state, save_path, type, tid, uri,"
				+ " has_metadata) VALUES ('x', ?, 2, ?, 1, 1, ?, 0)", new Object[] { hash, Files.createTempDirectory("dl").toString(),
				"magnet:?xt=urn:btih:" + hash + "&dn=x" });
		Fixtures.startService();
		// The status is read straight after startService with no waitFor, so the test expects the
		// row to be in the session as soon as the service is created.
		TorrentStatus ts = DownloadService.mLibTorrent.GetTorrentStatusInfo(hash);
		assertTrue(ts != null && ts.paused);
	}

	/** A stored row keeps a total size above 2 GB, and byte priority writes in a row each keep the ones before. */
	@Test
	public void torrentInfoKeepsLargeSizesAndEachPriorityChange() throws Exception {
		String hash = "89abcdef0123456789abcdef0123456789abcdef";
		// 3000000000 is above the int maximum of 2147483647, so a total read through an int would
		// come back wrong; getTotalSize must keep it as a long.
		TorrentSQLHelper.getInstance(app).getWritableDatabase().execSQL("INSERT INTO torrents (name, hash_info, state, type, tid,"
				+ " has_metadata, file_priorities, total_size) VALUES ('big', ?, 1, 0, 1, 0, '111', 3000000000)", new Object[] { hash });
		TorrentInfo t = TorrentInfo.getTorrentInfo(app, hash);
		assertEquals(3000000000L, t.getTotalSize());
		// Starting from '111', zeroing index 0 and then index 2 gives '010'. The second write must
		// start from the first one's result, both in memory and in the stored column.
		t.setFilePriority(0, (byte) 0);
		t.setFilePriority(2, (byte) 0);
		assertEquals("010", t.getFilePriorityString());
		assertEquals("010", query("SELECT file_priorities FROM torrents"));
	}

	/**
	 * The refresh acts on a change from the status last stored: leaving downloading stores the progress, reaching
	 * seeding from downloading or checking counts a completion (notified per settings), from anything else not.
	 */
	@Test
	public void refreshCountsACompletionOnlyFromDownloadingOrChecking() throws Exception {
		File dir = Files.createTempDirectory("data").toFile();
		// The data is written into the same folder the row saves to, so the torrent completes from
		// disk with no seeder.
		Fixtures.addRow(Fixtures.makeTorrent(dir, "doc.pdf", "doc.pdf:200000"), dir, 0);
		Fixtures.startService();
		assertTrue(Fixtures.waitFor(() -> "5".equals(query("SELECT status FROM torrents")), 10000));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Case one: a stored 3 with notifications on stores progress 1, counts one completion and
		// shows the file name. Case two: a stored 0 counts nothing and shows nothing. Case three:
		// a stored 7 counts again, raising the total to 2, but with notifications off it shows
		// nothing.
		String[][] cases = { // stored status, notifications on, completions counted, finished notification shown
				{ "3", "true", "1", "doc.pdf" }, { "0", "true", "1", "" }, { "7", "false", "2", "" } };
		// The count is reset after the first run reaches its final status, so the expected totals
		// accumulate from zero across the cases.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("completed_count", 0).commit();
		for (String[] c : cases) {
			// Clearing the finished notification first lets an empty string mean that this case
			// posted none.
			nm.cancel(1);
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_enabled", Boolean.parseBoolean(c[1])).commit();
			// Rewinding the stored status makes the next refresh see a change against the engine's
			// status again. Progress is cleared so that only a case which stores it brings it
			// back.
			TorrentSQLHelper.getInstance(app).getWritableDatabase().execSQL("UPDATE torrents SET status = ?, progress = NULL",
					new Object[] { c[0] });
			assertTrue(Fixtures.waitFor(() -> "5".equals(query("SELECT status FROM torrents")), 3000));
			Fixtures.waitFor(() -> false, 1000);
			// Progress is written back only for the row stored as 3; the other cases leave it
			// null.
			assertEquals(c[0].equals("3") ? "1" : null, query("SELECT progress FROM torrents"));
			assertEquals(Integer.parseInt(c[2]), PreferenceManager.getDefaultSharedPreferences(app).getInt("completed_count", 0));
			assertEquals(c[3], notificationText(1));
		}
	}

	/** Under the wifi-only policy mobile data pauses the session and the list shows the paused line; Wi-Fi resumes it. */
	@Test
	public void wifiOnlyPausesTheSessionOnMobileData() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("net_policy", "wifi_only").commit();
		network(ConnectivityManager.TYPE_MOBILE);
		Fixtures.startService();
		TorrentListFragmentActivity a = Robolectric.setupActivity(TorrentListFragmentActivity.class);
		View line = a.findViewById(R.id.list_session_status);
		assertTrue(Fixtures.waitFor(() -> line.getVisibility() == View.VISIBLE, 3000));
		assertEquals("Paused: waiting for Wi-Fi", notificationText(DownloadService.NOTIFICATION_ID));

		network(ConnectivityManager.TYPE_WIFI);
		assertTrue(Fixtures.waitFor(() -> line.getVisibility() == View.GONE, 3000));
		// With no rows in the database, the active count reads 0 once the session resumes.
		assertTrue(notificationText(DownloadService.NOTIFICATION_ID).startsWith("Active torrents: 0"));

		// Switching back to mobile checks that the pause is applied again, not only once at start.
		network(ConnectivityManager.TYPE_MOBILE);
		assertTrue(Fixtures.waitFor(() -> line.getVisibility() == View.VISIBLE, 3000));
	}

	/** Makes the only connected network one of this type, and tells the app as Android does. */
	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		// The other type is set explicitly to disconnected, so a network left connected by an
		// earlier call cannot still look available.
		int other = type == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
		shadowOf(cm).setNetworkInfo(type, connected);
		shadowOf(cm).setNetworkInfo(other, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, other, 0, true,
				NetworkInfo.State.DISCONNECTED));
		// The connected network is also made the active one, which is what getActiveNetworkInfo
		// returns.
		shadowOf(cm).setActiveNetworkInfo(connected);
		// The broadcast makes registered receivers re-read the state set above.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Returns an empty string when no notification with this id is posted, so tests can assert
	 * absence with ""; a posted notification without text yields "null".
	 */
	private String notificationText(int id) {
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/**
	 * Returns the first column of the first row as text, or null when there is no row or the value
	 * is SQL NULL, and closes the cursor before returning. It opens the helper from the current
	 * application on each call.
	 */
	static String query(String sql) {
		Cursor c = TorrentSQLHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}
}
