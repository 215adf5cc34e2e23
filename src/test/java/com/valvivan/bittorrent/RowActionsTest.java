/*
 * Drives torrent rows in the list screen the way a user does, through the long-press contextual
 * bar or a row's overflow button. It then checks the outcome in the row's text, the database, the
 * engine and the disk. Each test fills a fresh database with rows and opens
 * TorrentListFragmentActivity into the field a. The private helpers find a row by its shown name,
 * open the action mode on it and perform a menu id there; delete actions then need dialogButton to
 * answer the confirmation. tearDown aborts the shared engine session so torrents do not carry over
 * into the next test.
 */
package com.valvivan.bittorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * The tall screen qualifier matters because row() only searches the list's laid-out children, so
 * every added row has to fit on screen to be found.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class RowActionsTest {
	/**
	 * Menu item ids passed to performIdentifierAction on the action mode's menu; the helpers'
	 * assertions fail if an id is not handled.
	 */
	private static final int START = 200, STOP = 202, FORCE_RECHECK = 205, DELETE = 206;
	/**
	 * Set by each test once its activity is up; every helper reads its views through it, so the
	 * helpers only work after that point.
	 */
	private TorrentListFragmentActivity a;

	@Before
	public void setUp() throws Exception {
		Fixtures.freshDatabase();
	}

	@After
	public void tearDown() {
		// The engine is held in a static field of DownloadService and outlives the test, so its
		// session is aborted here to keep torrents out of the next test.
		DownloadService.mLibTorrent.AbortSession();
	}

	/** Force recheck, stop, start, delete and delete with files from a row's contextual bar. */
	@Test
	public void rowActionsFromTheContextualBar() throws Exception {
		File dir = Files.createTempDirectory("data").toFile();
		// Both rows are added with state 0 and their data already on disk, so once the service
		// starts both reach SEEDING.
		String iso = Fixtures.addRow(Fixtures.makeTorrent(dir, "disk.iso", "disk.iso:300000"), dir, 0);
		String pics = Fixtures.addRow(Fixtures.makeTorrent(dir, "pics", "p1.jpg:100000", "p2.jpg:100000"), dir, 0);
		DownloadService service = Fixtures.startService();
		a = Robolectric.setupActivity(TorrentListFragmentActivity.class);
		assertTrue(Fixtures.waitFor(() -> status("disk.iso").equals("SEEDING") && status("pics").equals("SEEDING"), 10000));

		// Removing one file of a finished torrent goes unnoticed until the recheck, which finds
		// pieces missing and moves the row back to DOWNLOADING below 100%.
		new File(dir, "pics/p1.jpg").delete();
		longPress("pics", FORCE_RECHECK);
		assertTrue(Fixtures.waitFor(() -> status("pics").equals("DOWNLOADING"), 10000));
		assertFalse(TorrentListTest.text(row("pics"), R.id.item_torrent_progress).equals("100%"));

		// Stopping takes the torrent out of the engine entirely, which GetTorrentStatusInfo
		// returning null confirms.
		longPress("disk.iso", STOP);
		assertTrue(Fixtures.waitFor(() -> TorrentListTest.text(row("disk.iso"), R.id.item_torrent_state).equals("STOPPED"), 3000));
		assertNull(DownloadService.mLibTorrent.GetTorrentStatusInfo(iso));

		overflow("disk.iso", START);
		assertTrue(Fixtures.waitFor(() -> status("disk.iso").equals("SEEDING"), 10000));
		assertEquals("ACTIVE", TorrentListTest.text(row("disk.iso"), R.id.item_torrent_state));

		// The positive button is the plain Delete: the row, the database entry and the stored
		// internal .torrent go, but downloaded data such as p2.jpg stays.
		longPress("pics", DELETE);
		dialogButton(AlertDialog.BUTTON_POSITIVE); // Delete
		assertTrue(Fixtures.waitFor(() -> row("pics") == null, 3000));
		assertNull(TorrentInfo.getTorrentInfo(a, pics));
		assertFalse(new File(Util.getTorrentFileInternalPath(pics, a)).exists());
		assertTrue(new File(dir, "pics/p2.jpg").exists());

		overflow("disk.iso", DELETE);
		dialogButton(AlertDialog.BUTTON_NEUTRAL); // Delete with files
		// With both rows gone and disk.iso removed, the test expects the service to have stopped
		// itself.
		assertTrue(Fixtures.waitFor(() -> row("disk.iso") == null && !new File(dir, "disk.iso").exists(), 5000));
		assertNull(TorrentInfo.getTorrentInfo(a, iso));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/** Delete with files of a stopped torrent removes its files and folders, but nothing a link leads to outside. */
	@Test
	public void deleteWithFilesStaysInsideTheSaveFolder() throws Exception {
		File dl = Files.createTempDirectory("dl").toFile(), outside = Files.createTempDirectory("outside").toFile();
		// Rows are added with state 1, stopped, so nothing runs in the engine and deletion works
		// from the database and the file lists alone.
		Fixtures.addRow(Fixtures.makeTorrent(dl, "album", "cd1/a.mp3:1000", "b.mp3:1000"), dl, 1);
		// This torrent's data lives in outside while its row saves to dl; the symbolic link below
		// makes dl/linked lead there.
		Fixtures.addRow(Fixtures.makeTorrent(outside, "linked", "c.mp3:1000"), dl, 1);
		Files.createSymbolicLink(new File(dl, "linked").toPath(), new File(outside, "linked").toPath());
		// a magnet stopped before its metadata came: no .torrent file, so no file list
		TorrentSQLHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("INSERT INTO torrents (name,"
				+ " hash_info, state, save_path, type, tid, uri) VALUES ('waiting', ?, 1, ?, 1, 1, 'magnet:')", new Object[] { "ab".repeat(20), dl.getPath() });
		a = Robolectric.setupActivity(TorrentListFragmentActivity.class);
		Fixtures.waitFor(() -> row("linked") != null, 3000);

		// Each Delete opens a confirmation dialog that is answered before the next row's long
		// press; the neutral button deletes the files as well.
		for (String name : new String[] { "album", "linked", "waiting" }) {
			longPress(name, DELETE);
			dialogButton(AlertDialog.BUTTON_NEUTRAL); // Delete with files
		}
		assertTrue(Fixtures.waitFor(() -> list().getChildCount() == 0, 3000));
		assertFalse(new File(dl, "album").exists());
		// exists() follows the link, so this holds only if neither the link nor its target was
		// removed, showing that deletion did not reach outside the save folder.
		assertTrue(new File(dl, "linked").exists());
		assertTrue(new File(outside, "linked/c.mp3").exists());
	}

	/** Issue 16: with no service, a torrent started from the list can be force-rechecked and stopped from either bar. */
	@Test
	public void stopAndRecheckWithoutAService() throws Exception {
		File dir = Files.createTempDirectory("data").toFile();
		// Added with state 1, stopped, so the list shows the row without anything in the engine.
		String hash = Fixtures.addRow(Fixtures.makeTorrent(dir, "song.mp3", "song.mp3:1000"), dir, 1);
		// the service does not run (Robolectric starts none), so binding with flags 0 connects nothing
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
				new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class));
		a = Robolectric.setupActivity(TorrentListFragmentActivity.class);
		Fixtures.waitFor(() -> row("song.mp3") != null, 3000);
		// Runs start, recheck and stop twice: on the false pass recheck and stop come from the
		// long-press contextual bar, on the true pass from the overflow button; Start always comes
		// from the overflow.
		for (boolean fromOverflow : new boolean[] { false, true }) {
			overflow("song.mp3", START); // no service: the row is marked started and the service asked to start
			assertTrue(Fixtures.waitFor(() -> state("song.mp3").equals("ACTIVE"), 3000));
			if (fromOverflow) {
				overflow("song.mp3", FORCE_RECHECK);
				overflow("song.mp3", STOP);
			} else {
				longPress("song.mp3", FORCE_RECHECK);
				longPress("song.mp3", STOP);
			}
			assertTrue(Fixtures.waitFor(() -> state("song.mp3").equals("STOPPED"), 3000));
			// State 1 is the stored stopped state, so each pass ends where the row began and the
			// next pass can start it again.
			assertEquals(1, TorrentInfo.getTorrentInfo(a, hash).getState());
		}
	}

	private String state(String name) {
		return TorrentListTest.text(row(name), R.id.item_torrent_state);
	}

	private ListView list() {
		return (ListView) a.findViewById(R.id.list_torrent);
	}

	/**
	 * Scans only the list's current children and compares the name text exactly; it returns null
	 * when no laid-out row has that name, which the deletion waits rely on.
	 */
	private View row(String name) {
		for (int i = 0; i < list().getChildCount(); i++)
			if (TorrentListTest.text(list().getChildAt(i), R.id.item_torrent_name).equals(name)) return list().getChildAt(i);
		return null;
	}

	private String status(String name) {
		return TorrentListTest.text(row(name), R.id.item_torrent_status);
	}

	/**
	 * Looks the list fragment up by the tag it is added under; its mActionMode field holds the
	 * menu the actions are performed on.
	 */
	private TorrentListFragment fragment() {
		return (TorrentListFragment) a.getFragmentManager().findFragmentByTag("TorrentListFragment_0");
	}

	/**
	 * Calls the list's long-click listener directly with the row's position and item id, as a real
	 * long press would, which opens the action mode; the menu action must then report that it was
	 * handled.
	 */
	private void longPress(String name, int action) {
		View row = row(name);
		int position = list().getPositionForView(row);
		list().getOnItemLongClickListener().onItemLongClick(list(), row, position, list().getItemIdAtPosition(position));
		assertTrue(fragment().mActionMode.getMenu().performIdentifierAction(action, 0));
	}

	/**
	 * The row's more image opens the same action mode as a long press, so the action is performed
	 * on that menu in the same way.
	 */
	private void overflow(String name, int action) {
		row(name).findViewById(R.id.item_more_image).performClick();
		assertTrue(fragment().mActionMode.getMenu().performIdentifierAction(action, 0));
	}

	/**
	 * The delete action shows its dialog through a fragment, so the main looper runs first; only
	 * then can the fragment be found by tag and its button clicked.
	 */
	private void dialogButton(int which) {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		DialogFragment d = (DialogFragment) a.getFragmentManager().findFragmentByTag("TorrentListFragment Delete");
		assertNotNull(d);
		((AlertDialog) d.getDialog()).getButton(which).performClick();
	}
}
