/*
 * Drives the torrent list screen under Robolectric: each test fills the database directly, or adds
 * rows through the screen's menus and dialogs, and then reads the rows back from the list views of
 * the three action bar tabs. The shown and rows helpers select a tab and run pending fragment
 * transactions so the tab's fragment exists. They then turn each laid-out list child into a
 * "name|STATE|STATUS|progress" string; rows first waits so the loader's background query has
 * delivered. When the screen asks Android to start DownloadService, the test takes the started
 * intent from the shadow application and hands it to a service the test made itself.
 */
package com.valvivan.bittorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TorrentListTest {

	@Before
	public void setUp() throws Exception {
		Fixtures.freshDatabase();
	}

	@After
	public void tearDown() {
		// mLibTorrent is reached through the class rather than a service instance, so it is ended
		// here after every test, whether the test passed or failed.
		DownloadService.mLibTorrent.AbortSession();
	}

	/** The README's start command: launches the list screen and prints what it shows. */
	@Test
	public void startShowsTheListScreen() {
		TorrentListFragmentActivity a = Robolectric.setupActivity(TorrentListFragmentActivity.class);
		ActionBar bar = a.getActionBar();
		// Builds a text dump of the screen: the title, each tab label in brackets, the selected
		// tab's label, then the text of every visible, non-empty TextView in tree order.
		StringBuilder shown = new StringBuilder("Screen: " + a.getTitle() + "\nTabs:");
		for (int i = 0; i < bar.getTabCount(); i++) shown.append(" [").append(bar.getTabAt(i).getText()).append("]");
		shown.append("\nSelected: ").append(bar.getSelectedTab().getText()).append("\nText:");
		printTexts(a.getWindow().getDecorView(), shown);
		System.out.println(shown);
		assertEquals(3, bar.getTabCount());
		// Only index 1 is checked here; tabsFilterTheRows relies on tab 0 showing every row and
		// tab 2 the unfinished ones.
		assertEquals("Completed", bar.getTabAt(1).getText());
	}

	/** Start all puts a stopped torrent into the session and its row shows the service's live status; Stop all stops it. */
	@Test
	public void startAllShowsLiveStatusAndStopAllStops() throws Exception {
		File dir = Files.createTempDirectory("data").toFile();
		String hash = Fixtures.addRow(Fixtures.makeTorrent(dir, "song.mp3", "song.mp3:300000"), dir, 1);
		DownloadService service = Fixtures.startService();
		TorrentListFragmentActivity a = Robolectric.setupActivity(TorrentListFragmentActivity.class);
		// A freshly added row shows STOPPED with an empty status column and 0%.
		assertEquals(List.of("song.mp3|STOPPED||0%"), rows(a, 0));

		shadowOf(a).getOptionsMenu().performIdentifierAction(2, 0); // Start all
		Intent[] started = new Intent[1];
		// The intent is kept in a one-element array because a lambda can only capture effectively
		// final locals; the shadow application's queue of started services is polled for up to
		// 5000 ms until the screen's startService call shows up.
		Fixtures.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null, 5000);
		assertEquals(DownloadService.class.getName(), started[0].getComponent().getClassName());
		// Robolectric does not run a service for startService, so the captured intent is passed to
		// the service the test started itself.
		service.onStartCommand(started[0], 0, 1); // Android's part
		// shown, not rows, is polled here, because waitFor calls it again and again for up to 20 s
		// until the session's status reaches the row.
		assertTrue(Fixtures.waitFor(() -> shown(a, 0).equals(List.of("song.mp3|ACTIVE|SEEDING|100%")), 20000));
		// Once finished, the row is listed under Completed and no longer under Downloading (tab
		// 2).
		assertEquals(List.of("song.mp3|ACTIVE|SEEDING|100%"), rows(a, 1)); // moved into Completed
		assertEquals(List.of(), rows(a, 2));

		shadowOf(a).getOptionsMenu().performIdentifierAction(4, 0); // Stop all
		// Stop all puts the state back to STOPPED and empties the status column, but the progress
		// stays at 100%.
		assertTrue(Fixtures.waitFor(() -> shown(a, 0).equals(List.of("song.mp3|STOPPED||100%")), 5000));
		// The torrent is gone from the session, so looking up its status by hash gives null.
		assertNull(DownloadService.mLibTorrent.GetTorrentStatusInfo(hash));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/** All shows every row, Completed the finished ones, Downloading the unfinished ones, started or not. */
	@Test
	@Config(qualifiers = "h1500dp")
	public void tabsFilterTheRows() throws Exception {
		SQLiteDatabase db = TorrentSQLHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// Rows are inserted straight into the torrents table, with hash_info set to the name so
		// that each row has a distinct hash. Traced through the asserts below, the rows split as
		// follows. Progress 1 counts as completed and 0.5 does not. A row with no progress counts
		// as completed when its status is 5 or 4, but not when it is 3. A row with null status and
		// progress goes to Downloading.
		String[][] rows = { // name, state, status, progress
				{ "stopped done", "1", "-1", "1" }, { "stopped half", "1", "-1", "0.5" }, { "added not started", "1", null, null },
				{ "downloading", "0", "3", null }, { "seeding", "0", "5", null }, { "finished", "0", "4", null } };
		for (String[] r : rows) {
			ContentValues v = new ContentValues();
			v.put("name", r[0]);
			v.put("hash_info", r[0]);
			v.put("state", r[1]);
			v.put("status", r[2]);
			v.put("progress", r[3]);
			v.put("file_priorities", "1");
			db.insert("torrents", null, v);
		}
		Fixtures.startService(); // the screen binds to it while rows are active
		TorrentListFragmentActivity a = Robolectric.setupActivity(TorrentListFragmentActivity.class);
		// All six rows are children of the ListView only because the h1500dp qualifier makes the
		// screen tall enough; shown reads the laid-out children, not the adapter.
		assertEquals(6, rows(a, 0).size());
		assertEquals(List.of("stopped done", "seeding", "finished"), names(rows(a, 1)));
		assertEquals(List.of("stopped half", "added not started", "downloading"), names(rows(a, 2)));
	}

	/** The rate dialog comes after more than 3 completions, once, when the Play Store installed the app. */
	@Test
	public void rateDialogAfterMoreThanThreeCompletionsFromThePlayStore() {
		// The calls share the app's preferences and installer setting, so their order matters: the
		// last call gives false only because the call before it showed the dialog.
		assertEquals(false, rateDialogShown(4, null));
		assertEquals(false, rateDialogShown(3, "com.android.vending"));
		assertEquals(true, rateDialogShown(4, "com.android.vending"));
		assertEquals(false, rateDialogShown(5, "com.android.vending")); // asked already
	}

	private static boolean rateDialogShown(int completed, String installer) {
		// commit writes synchronously, so the count is stored before the activity below reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("completed_count", completed).commit();
		// A null installer leaves no installer recorded for the package.
		RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("com.valvivan.bittorrent", installer);
		TorrentListFragmentActivity a = Robolectric.setupActivity(TorrentListFragmentActivity.class);
		// The dialog counts as shown when its fragment was added while the activity was being set
		// up.
		boolean shown = a.getFragmentManager().findFragmentByTag("TorrentListFragmentActivity.RateDialog") != null;
		a.finish();
		return shown;
	}

	/** Issue 16: Add magnet twice, the second dialog turned with the screen before OK: each row is stored with its own tid. */
	@Test
	public void addMagnetTwiceOnceAfterRotation() throws Exception {
		Fixtures.startService(); // Android's part of the dialog's startService: the bind needs its binder
		// A controller is kept, rather than a bare activity, so that magnetOk can recreate the
		// activity in the middle of the dialog.
		ActivityController<TorrentListFragmentActivity> c = Robolectric.buildActivity(TorrentListFragmentActivity.class).setup();
		String magnet = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef0123456";
		magnetOk(c, magnet + "7", false);
		magnetOk(c, magnet + "8", true);
		// Each add stores its own tid, 1 and then 2, even though the second dialog's OK was
		// pressed in a recreated activity.
		assertEquals(List.of("1", "2"), AddTorrentTest.query("SELECT tid FROM torrents ORDER BY _id"));
	}

	private static void magnetOk(ActivityController<TorrentListFragmentActivity> c, String link, boolean rotate) {
		// Menu item 5 is Add magnet, clicked through the shadow of the current activity.
		shadowOf(c.get()).clickMenuItem(5); // Add magnet
		AddTorrentTest.idle();
		// recreate destroys the activity and builds a new one from its saved state, so the dialog
		// fragment is looked up again in c.get(), the new activity.
		if (rotate) c.recreate();
		AlertDialog d = (AlertDialog) ((DialogFragment) c.get().getFragmentManager()
				.findFragmentByTag(TorrentListFragmentActivity.AddMagnetDialog.DIALOG_FRAGMENT_TAG)).getDialog();
		((EditText) d.findViewById(R.id.dialog_magnet_link_edit)).setText(link);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AddTorrentTest.idle();
	}

	/** Selects the tab and returns its rows as "name|STATE|STATUS|progress" once the loader has delivered. */
	static List<String> rows(Activity a, int tab) throws InterruptedException {
		shown(a, tab);
		// The condition is always false, so this simply waits the full 600 ms for the loader's
		// thread and a refresh.
		Fixtures.waitFor(() -> false, 600); // the loader's thread, a refresh
		// The second read sees the rows that the loader delivered after the first read selected
		// the tab.
		return shown(a, tab);
	}

	/** Selects the tab and returns the rows it shows now. */
	static List<String> shown(Activity a, int tab) {
		// The tab is only switched when it is not already selected.
		if (a.getActionBar().getSelectedNavigationIndex() != tab) {
			a.getActionBar().selectTab(a.getActionBar().getTabAt(tab));
			// Makes the newly selected tab's fragment attach now, so the lookup by tag below finds
			// it.
			a.getFragmentManager().executePendingTransactions();
		}
		// Each tab's fragment is tagged with its index, so the Completed tab's fragment is
		// TorrentListFragment_1.
		TorrentListFragment f = (TorrentListFragment) a.getFragmentManager().findFragmentByTag("TorrentListFragment_" + tab);
		ListView l = (ListView) f.getView().findViewById(R.id.list_torrent);
		List<String> out = new ArrayList<String>();
		// Only the rows the ListView has laid out are read; rows scrolled off the screen are
		// missing from the result.
		for (int i = 0; i < l.getChildCount(); i++) {
			View v = l.getChildAt(i);
			// An empty column gives an empty field, as in "song.mp3|STOPPED||0%".
			out.add(text(v, R.id.item_torrent_name) + "|" + text(v, R.id.item_torrent_state) + "|"
					+ text(v, R.id.item_torrent_status) + "|" + text(v, R.id.item_torrent_progress));
		}
		return out;
	}

	static String text(View v, int id) {
		// The id must name a TextView inside v; any other view fails the cast.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static List<String> names(List<String> rows) {
		List<String> out = new ArrayList<String>();
		// split takes a regex, so the pipe is escaped; "song.mp3|ACTIVE|SEEDING|100%" gives
		// "song.mp3".
		for (String r : rows) out.add(r.split("\\|")[0]);
		return out;
	}

	private static void printTexts(View v, StringBuilder out) {
		// An invisible or gone view is skipped together with all of its children.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(" | ").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i), out);
	}
}
