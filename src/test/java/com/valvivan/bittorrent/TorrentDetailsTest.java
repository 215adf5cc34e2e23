/*
 * Drives TorrentDetailsActivity against the real engine. Rows are added to a fresh database, the
 * screen is opened with a row's hash, and its pages and menu are read and clicked while the
 * service's engine downloads, stops, rechecks or deletes. bindService never connects by itself
 * here, so open and connect hand each bound connection the service's binder once. Tests that pass
 * no service show the screen working from the database alone. The static helpers select tabs, wait
 * for file rows, find and click menu items and check the return to the list; tearDown closes the
 * screen, kills any seeder and aborts an engine session that a test started.
 */
package com.valvivan.bittorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvivan.bittorrent.libtorrent.LibTorrent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/** Job 7: the details screen of one torrent, with the real engine behind the service. */
@RunWith(RobolectricTestRunner.class)
public class TorrentDetailsTest {
	/**
	 * An engine instance of the test's own, used only to read .torrent files (hash, details, file
	 * list, sizes) outside the service.
	 */
	static final LibTorrent LT = new LibTorrent();
	Application app;
	File dir;
	/**
	 * Controller of the screen last opened, kept so tearDown can pause, stop and destroy it.
	 */
	ActivityController<TorrentDetailsActivity> shown;
	/**
	 * Connections already handed the binder; connect skips these so none is connected twice.
	 */
	Set<ServiceConnection> connected = new HashSet<>();
	/**
	 * True once a test has started the service, so tearDown aborts the engine session only then.
	 */
	boolean session;
	/**
	 * External seeding process started by a test, killed in tearDown when set.
	 */
	Process seeder;

	@Before
	public void setUp() throws Exception {
		Fixtures.freshDatabase();
		app = RuntimeEnvironment.getApplication();
		dir = Files.createTempDirectory("details").toFile();
		// Robolectric answers every bindService call at once (a null binder while none is registered);
		// Android connects a connection once, when the service runs: connect() does that part here.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, DownloadService.class));
	}

	@After
	public void tearDown() {
		if (shown != null)
			shown.pause().stop().destroy();
		if (seeder != null)
			seeder.destroy();
		if (session)
			DownloadService.mLibTorrent.AbortSession();
	}

	/** The list screen's row tap, then a look at every page and the menu. */
	@Test
	public void detailsOfATorrentAndItsMenu() throws Exception {
		File t = Fixtures.makeTorrent(dir, "pack", "a.bin:32768", "b.bin:49152");
		// Only a.bin stays on disk, so after checking the torrent holds 32768 of 81920 bytes,
		// which is 40%.
		new File(dir, "pack/b.bin").delete(); // a.bin is on disk, b.bin still to come
		String hash = Fixtures.addRow(t, dir, 0);
		TorrentDetailsActivity a = open(hash, service());

		assertEquals("pack", text(a, R.id.general_torrent_name_value));
		assertEquals(hash, text(a, R.id.general_hash_value));
		assertEquals("made by the tests", text(a, R.id.general_comment_value));
		assertEquals("lt.py", text(a, R.id.general_creator_value));
		// 32768 + 49152 = 81920 bytes in 16384-byte pieces is 5 pieces; sizes are decimal kB, so
		// 16384 shows as 16.4 kB and 81920 as 81.9 kB.
		assertEquals("5 x 16.4 kB", text(a, R.id.general_pieces_value));
		assertEquals("81.9 kB", text(a, R.id.general_size_value));
		assertEquals("2", text(a, R.id.general_files_selected_value));
		assertEquals(dir.getPath(), text(a, R.id.general_save_to_value));
		// the Status page follows the engine's events
		assertTrue(Fixtures.waitFor(() -> text(a, R.id.status_status_value).equals("DOWNLOADING"), 15000));
		assertEquals("ACTIVE", text(a, R.id.status_state_value));
		assertEquals("40%", text(a, R.id.status_progress_value));
		assertEquals("32.8 kB", text(a, R.id.status_downloaded_size_value));
		assertEquals("0 kB", text(a, R.id.status_uploaded_size_value));
		assertEquals("0 kB/s", text(a, R.id.status_down_speed_value));
		assertEquals("0 (0)", text(a, R.id.status_peers_value));
		// With no peers the download speed is 0, and the ETA shows infinity.
		assertEquals("\u221E", text(a, R.id.status_eta_value));

		// Files: unchecking b.bin leaves only the complete a.bin wanted, in the database and the engine
		page(a, 2);
		assertEquals("32.8 kB", ((TextView) row(a, "a.bin").findViewById(R.id.item_file_size)).getText().toString());
		// Priorities are stored as one character per file in file order, so a.bin wanted and b.bin
		// not gives 10. The wanted total drops to 32768 bytes, all already on disk, so the torrent
		// finishes.
		row(a, "b.bin").findViewById(R.id.item_file_checked).performClick();
		assertEquals("10", TorrentInfo.getTorrentInfo(a, hash).getFilePriorityString());
		assertEquals("1 (of 2)", text(a, R.id.general_files_selected_value));
		assertEquals("32.8 kB (of 81.9 kB)", text(a, R.id.general_size_value));
		assertTrue(Fixtures.waitFor(() -> text(a, R.id.status_status_value).equals("FINISHED"), 15000));
		assertEquals("100%", text(a, R.id.status_progress_value));
		// A file row's check image only appears once the file is stored as complete, which lags
		// behind the status change, hence the wait.
		assertTrue(Fixtures.waitFor(() -> row(a, "a.bin").findViewById(R.id.item_file_checked_image)
				.getVisibility() == View.VISIBLE, 10000));
		// Select all marks both files wanted again (11), so the missing b.bin brings the torrent
		// back to DOWNLOADING.
		click(a, "Select all");
		assertEquals("11", TorrentInfo.getTorrentInfo(a, hash).getFilePriorityString());
		assertEquals("2", text(a, R.id.general_files_selected_value));
		assertTrue(Fixtures.waitFor(() -> text(a, R.id.status_status_value).equals("DOWNLOADING"), 15000));

		// tapping a file asks Android to open it
		ListView files = (ListView) a.findViewById(R.id.file_list);
		View rowA = row(a, "a.bin");
		// Clicking a file row starts a VIEW intent whose data is that file's path under the save
		// folder.
		files.performItemClick(rowA, files.getPositionForView(rowA), 0);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(dir, "pack/a.bin")), view.getData());

		click(a, "Share as magnet link");
		// The started intent wraps the send intent in EXTRA_INTENT; the link it carries ends with
		// the fixture torrent's tracker.
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("magnet:?xt=urn:btih:" + hash + "&dn=pack&tr=http://127.0.0.1:1/announce",
				Uri.decode(share.getStringExtra(Intent.EXTRA_TEXT)));

		// stop: out of the engine, the Status page shows the stored progress
		click(a, "Stop");
		// State 1 is stopped: the torrent is out of the engine, and the Status page falls back to
		// the progress stored when stopping, 40%.
		assertEquals(1, TorrentInfo.getTorrentInfo(a, hash).getState());
		assertNull(DownloadService.mLibTorrent.GetTorrentStatusInfo(hash));
		assertEquals("STOPPED", text(a, R.id.status_state_value));
		assertEquals("40%", text(a, R.id.status_progress_value));
		// For a stopped row the Stop item is hidden and Start takes its place.
		assertFalse(item(a, "Stop").isVisible());
		// start again while the service runs
		click(a, "Start");
		// State 0 is active; with the service running, Start adds the torrent straight back to the
		// engine.
		assertEquals(0, TorrentInfo.getTorrentInfo(a, hash).getState());
		assertNotNull(DownloadService.mLibTorrent.GetTorrentStatusInfo(hash));
		assertEquals("ACTIVE", text(a, R.id.status_state_value));

		click(a, "Delete with files");
		assertNull(TorrentInfo.getTorrentInfo(a, hash));
		// The files disappear only after a while, hence the wait; then the screen has returned to
		// the list.
		assertTrue(Fixtures.waitFor(() -> !new File(dir, "pack/a.bin").exists(), 10000));
		assertBackToList(a);
	}

	/** A paused torrent starts from the menu; force recheck and delete reach the engine. */
	@Test
	public void pausedTorrentStartsRechecksAndDeletes() throws Exception {
		File t = Fixtures.makeTorrent(dir, "pack", "a.bin:32768", "b.bin:49152");
		new File(dir, "pack/b.bin").delete();
		String hash = Fixtures.addRow(t, dir, 0);
		DownloadService s = service();
		// Pausing through the service keeps the torrent in the engine, unlike Stop, so the Stop
		// item stays visible.
		s.pauseTorrent(hash); // the list's row action
		TorrentDetailsActivity a = open(hash, s);
		assertEquals("PAUSED", text(a, R.id.status_state_value));
		assertTrue(item(a, "Stop").isVisible());

		click(a, "Start");
		assertEquals(0, TorrentInfo.getTorrentInfo(a, hash).getState());
		// Start on a paused torrent resumes it in the engine and stores state 0.
		assertFalse(DownloadService.mLibTorrent.GetTorrentStatusInfo(hash).paused);
		assertTrue(Fixtures.waitFor(() -> text(a, R.id.status_progress_value).equals("40%"), 15000));
		// a.bin spoilt on disk: only a recheck finds out
		try (FileOutputStream out = new FileOutputStream(new File(dir, "pack/a.bin"))) {
			// The same length with other content: only a recheck compares the data with the piece
			// hashes and sees that a.bin no longer matches, so progress drops to 0%.
			out.write(new byte[32768]);
		}
		click(a, "Force recheck");
		assertTrue(Fixtures.waitFor(() -> text(a, R.id.status_status_value).equals("DOWNLOADING")
				&& text(a, R.id.status_progress_value).equals("0%"), 15000));

		// Plain Delete removes the row and takes the torrent out of the engine but leaves a.bin on
		// disk.
		click(a, "Delete");
		assertNull(TorrentInfo.getTorrentInfo(a, hash));
		assertNull(DownloadService.mLibTorrent.GetTorrentStatusInfo(hash));
		assertTrue(new File(dir, "pack/a.bin").exists());
		assertBackToList(a);
	}

	/**
	 * Priority strings and the selected size with no service running (a paused row after the list's
	 * Stop all: the database only), then Start, which starts the service and so hands the stored
	 * priorities to the engine.
	 */
	@Test
	public void pausedTorrentWithoutServiceKeepsItsSelectionAndStarts() throws Exception {
		File t = Fixtures.makeTorrent(dir, "pack", "a.bin:16384", "b.bin:32768", "c.bin:49152");
		// With every file gone nothing is downloaded, and the sizes come from the stored .torrent:
		// 16384 + 32768 + 49152 = 98304 bytes, shown as 98.3 kB.
		new File(dir, "pack/a.bin").delete();
		new File(dir, "pack/b.bin").delete();
		new File(dir, "pack/c.bin").delete();
		// State 2 is paused; open gets no service, so every change below goes through the database
		// only.
		String hash = Fixtures.addRow(t, dir, 2);
		TorrentDetailsActivity a = open(hash, null);
		assertEquals("PAUSED", text(a, R.id.status_state_value));

		page(a, 2);
		click(a, "Select none");
		// Select none stores 0 for each of the three files, giving 0 selected and 0 kB.
		assertEquals("000", TorrentInfo.getTorrentInfo(a, hash).getFilePriorityString());
		assertEquals("0 (of 3)", text(a, R.id.general_files_selected_value));
		assertEquals("0 kB (of 98.3 kB)", text(a, R.id.general_size_value));
		// the rows reload in the background before they show the change
		assertTrue(Fixtures.waitFor(() -> !((CheckBox) row(a, "b.bin").findViewById(R.id.item_file_checked)).isChecked(), 5000));
		row(a, "b.bin").findViewById(R.id.item_file_checked).performClick();
		// Checking b.bin alone gives 010, and its 32768 bytes become the selected size, 32.8 kB.
		assertEquals("010", TorrentInfo.getTorrentInfo(a, hash).getFilePriorityString());
		assertEquals("1 (of 3)", text(a, R.id.general_files_selected_value));
		assertEquals("32.8 kB (of 98.3 kB)", text(a, R.id.general_size_value));

		// Start without a service stores state 0 and asks Android to start the service; the lines
		// below then play Android's part.
		click(a, "Start");
		assertEquals(0, TorrentInfo.getTorrentInfo(a, hash).getState());
		assertTrue(Fixtures.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 5000));
		session = true; // Android's part: the started service is created, then the bound screen connects
		ServiceController<DownloadService> sc = Robolectric.buildService(DownloadService.class).create();
		connect(sc.get());
		assertTrue(Fixtures.waitFor(() -> text(a, R.id.status_status_value).equals("DOWNLOADING"), 15000));
		// The engine's wanted total equals b.bin's 32768 bytes, so the stored 010 reached it when
		// the service added the torrent.
		assertEquals(32768, DownloadService.mLibTorrent.GetTorrentStatusInfo(hash).totalWanted);
	}

	/** Stopped and started again, the Files page follows a download from a seeder file by file. */
	@Test
	public void restartedTorrentFollowsItsFileProgress() throws Exception {
		// Stored before the service starts, so the engine listens on 23466, the same number that
		// is handed to the seeder.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("net_port", "23466").commit();
		File src = new File(dir, "src");
		File t = Fixtures.makeTorrent(src, "pack", "a.bin:16384", "b.bin:131072");
		// Data is downloaded into dl while the seeder reads from src, so every byte has to come
		// over the network.
		TorrentDetailsActivity a = open(Fixtures.addRow(t, new File(dir, "dl"), 0), service());
		click(a, "Stop");
		// The Stop and Start cycle is the point of the test: the Files page still has to follow
		// progress afterwards.
		click(a, "Start");
		seeder = Fixtures.seed(t, src, 23467, 23466, 16384);
		page(a, 2);
		// between the engine's file progress (polled) and completion (stored by the service)
		assertTrue(Fixtures.waitFor(() -> {
			int p = ((ProgressBar) row(a, "b.bin").findViewById(R.id.item_file_progressbar)).getProgress();
			// A value strictly between 0 and 100 shows partial per-file progress taken from
			// polling, before completion is stored.
			return p > 0 && p < 100;
		}, 20000));
	}

	/** A paused row whose stored .torrent can no longer be read, with no service running: shown, edited, stopped. */
	@Test
	public void unreadableTorrentWithoutServiceShowsAndStops() throws Exception {
		File t = Fixtures.makeTorrent(dir, "pack", "a.bin:16384", "b.bin:32768");
		String hash = Fixtures.addRow(t, dir, 2);
		// Overwrites the stored copy after the row is added, so the screen has to cope with a
		// .torrent it cannot parse.
		Files.write(new File(Util.getTorrentFileInternalPath(hash, app)).toPath(), "not bencoded".getBytes());
		TorrentDetailsActivity a = open(hash, null);
		// The name still comes from the database row; the comment, which only the .torrent holds,
		// is empty.
		assertEquals("pack", text(a, R.id.general_torrent_name_value));
		assertEquals("", text(a, R.id.general_comment_value));
		page(a, 2);
		row(a, "b.bin").findViewById(R.id.item_file_checked).performClick();
		// Unchecking b.bin still stores the priorities (10) without a readable .torrent and
		// without a service.
		assertEquals("10", TorrentInfo.getTorrentInfo(a, hash).getFilePriorityString());

		click(a, "Stop");
		assertEquals(1, TorrentInfo.getTorrentInfo(a, hash).getState());
		assertEquals("STOPPED", text(a, R.id.status_state_value));
		assertFalse(item(a, "Stop").isVisible());
	}

	/** A magnet row once its metadata is in: General from the metadata, the plain file list, its link. */
	@Test
	public void magnetWithMetadata() throws Exception {
		File t = Fixtures.makeTorrent(dir, "pack", "a.bin:32768", "b.bin:49152");
		// The hash read from the file lets the hand-built magnet row refer to the same torrent.
		String hash = LT.GetTorrentHash(t.getPath());
		String link = "magnet:?xt=urn:btih:" + hash + "&dn=pack";
		SQLiteDatabase db = TorrentSQLHelper.getInstance(app).getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("name", "pack");
		v.put("hash_info", hash);
		v.put("state", 1);
		v.put("save_path", dir.getPath());
		v.put("type", 1);
		v.put("uri", link);
		// has_metadata 0 starts the row as a magnet whose metadata has not arrived; setMetadata
		// below then stores the metadata as the service would.
		v.put("has_metadata", 0);
		v.put("progress", 0.25f); // what stopping stored
		v.put("down_size", 20480);
		db.insert("torrents", null, v);
		// as the service stores what the engine fetched
		TorrentInfo.getTorrentInfo(app, hash).setMetadata(LT.GetTorrentDetails(t.getPath()),
				LT.GetTorrentFileList(t.getPath()), LT.GetTorrentFileSizes(t.getPath()));
		TorrentDetailsActivity a = open(hash, null);

		assertEquals("STOPPED", text(a, R.id.status_state_value));
		// Progress and downloaded size come from the stored values: 0.25 shows as 25%, and 20480
		// bytes as 20.5 kB.
		assertEquals("25%", text(a, R.id.status_progress_value));
		assertEquals("20.5 kB", text(a, R.id.status_downloaded_size_value));
		assertEquals("made by the tests", text(a, R.id.general_comment_value));
		assertEquals("lt.py", text(a, R.id.general_creator_value));
		assertEquals("5 x 16.4 kB", text(a, R.id.general_pieces_value));
		assertEquals("81.9 kB", text(a, R.id.general_size_value));
		assertEquals("2", text(a, R.id.general_files_selected_value));
		page(a, 2);
		View b = row(a, "b.bin");
		assertEquals("49.2 kB", ((TextView) b.findViewById(R.id.item_magnet_file_size)).getText().toString());
		// Magnet rows use a layout without check boxes, so files cannot be selected;
		// item_magnet_file_size shows b.bin's 49152 bytes as 49.2 kB.
		assertNull(b.findViewById(R.id.item_file_checked));
		ListView files = (ListView) a.findViewById(R.id.file_list);
		assertEquals(2, files.getChildCount());
		files.performItemClick(b, files.getPositionForView(b), 0);
		assertEquals(Uri.fromFile(new File(dir, "pack/b.bin")), shadowOf(a).getNextStartedActivity().getData());

		click(a, "Share as magnet link");
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// For a magnet row the shared text is the stored uri, unchanged.
		assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));
		// The home button also returns to the list with CLEAR_TOP.
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertBackToList(a);
	}

	/** The share link lists every tracker of the torrent; a torrent without trackers offers none. */
	@Test
	public void shareLinkIsBuiltFromTheTrackers() throws Exception {
		// Trackers are given in order, and each becomes its own tr parameter in the link, in that
		// same order.
		File two = rawTorrent("two", "http://t1.example/announce", "udp://t2.example:80");
		TorrentFile details = LT.GetTorrentDetails(two.getPath());
		assertEquals("magnet:?xt=urn:btih:" + details.getTorrentHash()
				+ "&dn=x.bin&tr=http://t1.example/announce&tr=udp://t2.example:80",
				Uri.decode(MagnetLink.createLink(details).toString()));

		File none = rawTorrent("none");
		// Without trackers createLink returns null, and the screen hides the share item for such a
		// row.
		assertNull(MagnetLink.createLink(LT.GetTorrentDetails(none.getPath())));
		TorrentDetailsActivity a = open(Fixtures.addRow(none, dir, 1), null);
		assertFalse(item(a, "Share as magnet link").isVisible());
	}

	/** Wide screens: general and status share the first page, and both still follow the changes. */
	@Test
	@Config(qualifiers = "sw600dp")
	public void wideScreenShowsGeneralAndStatusOnOnePage() throws Exception {
		File t = Fixtures.makeTorrent(dir, "pack", "a.bin:32768", "b.bin:49152");
		new File(dir, "pack/b.bin").delete();
		TorrentDetailsActivity a = open(Fixtures.addRow(t, dir, 0), service());
		ViewPager pager = (ViewPager) a.findViewById(R.id.details_pager);
		// On a wide screen the pager has two pages, general and status together and then files, so
		// files is tab 1 here rather than 2.
		assertEquals(2, pager.getAdapter().getCount());
		View first = a.getSupportFragmentManager().findFragmentByTag("TorrentDetailsGeneralAndStatusFragment").getView();
		assertEquals("pack", ((TextView) first.findViewById(R.id.general_torrent_name_value)).getText().toString());
		assertTrue(Fixtures.waitFor(() -> ((TextView) first.findViewById(R.id.status_status_value)).getText()
				.toString().equals("DOWNLOADING"), 15000));

		page(a, 1);
		row(a, "b.bin").findViewById(R.id.item_file_checked).performClick();
		// Both sections on the first page update after a file change made on the second page.
		assertEquals("1 (of 2)", ((TextView) first.findViewById(R.id.general_files_selected_value)).getText().toString());
		click(a, "Select all");
		assertEquals("2", ((TextView) first.findViewById(R.id.general_files_selected_value)).getText().toString());
	}

	DownloadService service() {
		// Set before the start call, so tearDown aborts the session even if starting throws part
		// way.
		session = true;
		return Fixtures.startService();
	}

	/** A one-file .torrent with these trackers, bencoded here since lt.py always adds one. */
	File rawTorrent(String name, String... trackers) throws Exception {
		// Builds bencoded text: a dictionary whose announce-list holds one single-tracker list per
		// tracker, then an info dictionary for one 16384-byte file x.bin in one piece, with keys
		// in sorted order. Each string is prefixed by its length, so a 19-character tracker is
		// written as l19:, the tracker, then e.
		StringBuilder b = new StringBuilder("d");
		if (trackers.length > 0) {
			b.append("13:announce-listl");
			for (String tr : trackers)
				b.append("l").append(tr.length()).append(':').append(tr).append("e");
			b.append("e");
		}
		// The pieces value is 20 characters, one hash-sized entry for the single piece.
		b.append("4:infod6:lengthi16384e4:name5:x.bin12:piece lengthi16384e6:pieces20:")
				.append(new String(new char[20])).append("ee");
		File f = new File(dir, name + ".torrent");
		// ISO-8859-1 writes each char as one byte, so the length prefixes stay byte counts.
		Files.write(f.toPath(), b.toString().getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	/** Opens the screen as the list does: an intent whose extras hold the row's hash. */
	TorrentDetailsActivity open(String hash, DownloadService running) {
		Intent i = new Intent(app, TorrentDetailsActivity.class);
		i.putExtra("hash", hash);
		// Taken through visible so the views are laid out; a given service is connected only
		// afterwards, as Android would once the bound service runs.
		shown = Robolectric.buildActivity(TorrentDetailsActivity.class, i).create().start().resume().visible();
		if (running != null)
			connect(running);
		return shown.get();
	}

	/** Android's part of bindService with flags 0: each bound connection connects once the service runs. */
	void connect(DownloadService s) {
		// Iterates an ordered copy of the shadow's bound connections; connected.add returns false
		// for one already handed the binder, so repeat calls connect only the new ones.
		for (ServiceConnection c : new LinkedHashSet<>(shadowOf(app).getBoundServiceConnections()))
			if (connected.add(c))
				c.onServiceConnected(new ComponentName(app, DownloadService.class), s.onBind(null));
		// Runs whatever the connections posted to the main looper before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(TorrentDetailsActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Selects a page through its tab. */
	static void page(TorrentDetailsActivity a, int tab) {
		((TorrentDetailsPagerFragment) a.getSupportFragmentManager().findFragmentByTag("TorrentDetailsPagerFragment"))
				.mTabHost.setCurrentTab(tab);
		// Runs the looper so the tab change and the page's views are in place.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The file row showing this name, once the list has loaded it. */
	static View row(TorrentDetailsActivity a, String name) {
		ListView l = (ListView) a.findViewById(R.id.file_list);
		// Up to 50 tries, with settle between them to advance the main looper and sleep, so that
		// rows loaded in the background can appear; after that the row counts as missing.
		for (int n = 0; n < 50; n++, settle())
			for (int i = 0; i < l.getChildCount(); i++) {
				TextView t = (TextView) l.getChildAt(i).findViewById(R.id.item_file_name);
				// Magnet rows show their file name in a different view, which is checked when the
				// normal one is absent.
				if (t == null)
					t = (TextView) l.getChildAt(i).findViewById(R.id.item_magnet_file_name);
				if (t.getText().toString().equals(name))
					return l.getChildAt(i);
			}
		throw new AssertionError("no row " + name);
	}

	static void settle() {
		// Advances the looper's clock by 100 ms to run delayed work, then sleeps 50 ms of real
		// time for background threads; an interrupt is rethrown as an unchecked exception.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static MenuItem item(TorrentDetailsActivity a, String title) {
		// Fails the test, with the title as the message, when no item has that title.
		MenuItem it = find(shadowOf(a).getOptionsMenu(), title);
		assertNotNull(title, it);
		return it;
	}

	static MenuItem find(Menu m, String title) {
		for (int i = 0; i < m.size(); i++) {
			// Searches submenus depth-first; an item whose own title matches wins over a match
			// inside its submenu.
			MenuItem it = m.getItem(i), sub = it.hasSubMenu() ? find(it.getSubMenu(), title) : null;
			if (title.equals(String.valueOf(it.getTitle())))
				return it;
			if (sub != null)
				return sub;
		}
		return null;
	}

	/** Clicks a menu item the user can see. */
	static void click(TorrentDetailsActivity a, String title) {
		MenuItem it = item(a, title);
		// Only visible items are clicked, so a hidden item fails the test instead of running.
		assertTrue(title, it.isVisible());
		shadowOf(a).clickMenuItem(it.getItemId());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void assertBackToList(TorrentDetailsActivity a) {
		Intent list = shadowOf(a).getNextStartedActivity();
		assertEquals(TorrentListFragmentActivity.class.getName(), list.getComponent().getClassName());
		// The return to the list must clear the activities above it, so the details screen is not
		// left behind on the back stack.
		assertTrue((list.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
