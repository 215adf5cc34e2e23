/*
 * Robolectric tests of adding a .torrent: through the list's file picker, from file and content
 * URIs, and the add screen's tree, space and duplicate rules. setUp writes a four-file torrent
 * under external storage and a non-torrent beside it. Tests drive views with the static helpers
 * below and read the stored result back from the torrents and file_list tables through query. The
 * tall screen qualifier lets every row be laid out as a child view, which rowNames, row and click
 * depend on, because they see only rows on screen.
 */
package com.valvivan.bittorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.valvivan.bittorrent.filemanager.FilePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/** Job 2: adding a .torrent file from the list's Add, from another app, and the add screen's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class AddTorrentTest {
	File root, torrent;

	@Before
	public void setUp() throws Exception {
		Fixtures.freshDatabase();
		root = Environment.getExternalStorageDirectory();
		File sub = new File(root, "sub");
		sub.mkdirs();
		// Four files: 20000 + 30000 + 1000 + 5 = 51005 bytes, shown as "51 kB".
		torrent = Fixtures.makeTorrent(sub, "multi", "b/x.bin:20000", "a/y.bin:30000", "a/c/z.bin:1000", "top.bin:5");
		// notes.txt must not show in the picker, which lists only "multi" and "multi.torrent" in
		// this folder.
		Files.write(new File(sub, "notes.txt").toPath(), new byte[] { 1 });
	}

	/** List → Add → file picker (folders and .torrent files, Up, Back) → add screen → Add stores it. */
	@Test
	public void addFromTheFilePicker() throws Exception {
		// 1000 blocks of 4096 bytes = 4096000 bytes, shown as "4.1 MB".
		freeSpace(1000);
		TorrentListFragmentActivity list = Robolectric.setupActivity(TorrentListFragmentActivity.class);
		// Item 0 is Add, which starts the file picker.
		shadowOf(list).clickMenuItem(0);
		FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		idle();
		ListView files = picker.findViewById(android.R.id.list);
		click(files, "sub");
		assertEquals(List.of("multi", "multi.torrent"), texts(files));
		shadowOf(picker).clickMenuItem(0); // Up
		idle();
		assertTrue(texts(files).contains("sub"));
		click(files, "sub");
		click(files, "multi");
		// Back inside "multi" returns to "sub" instead of leaving the picker, so multi.torrent can
		// be tapped.
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		click(files, "multi.torrent");

		Intent add = shadowOf(picker).getNextStartedActivity();
		assertEquals(torrent.getPath(), add.getStringExtra("path"));
		AddTorrentActivity a = Robolectric.buildActivity(AddTorrentActivity.class, add).setup().get();
		idle();
		List<String> shown = texts(a.findViewById(R.id.add_pager));
		// Name, comment, total size, file count and free space on the add screen's pages.
		for (String s : new String[] { "multi", "made by the tests", "51 kB", "4", "4.1 MB" })
			assertTrue(s + " in " + shown, shown.contains(s));
		a.findViewById(R.id.add_download_btn1).performClick();
		idle();

		String hash = query("SELECT hash_info FROM torrents").get(0);
		// Start immediately untouched gives state 0, type 0 marks a file, and file_priorities
		// holds one "1" per file for all four.
		assertEquals(List.of("multi|0|0|1111|4"), query("SELECT name, state, type, file_priorities, num_files FROM torrents"));
		assertEquals(4, query("SELECT file_name FROM file_list WHERE hash_info = ?", hash).size());
		// The copy is named by hash in the files folder, as Util.getTorrentFileInternalPath builds
		// it.
		assertTrue(new File(a.getFilesDir(), hash + ".torrent").isFile());
		assertEquals("TorrentListFragmentActivity", nextStarted());
	}

	/** The tree shows the folders, expands and collapses them; a folder's check carries its children,
	 * counts and sizes follow, and the choice is stored in the torrent's own file order. */
	@Test
	public void treeSelectionIsStoredInTorrentOrder() throws Exception {
		freeSpace(1000);
		AddTorrentActivity a = open(torrent.getPath());
		ListView tree = a.findViewById(R.id.tree_file_list);
		// The root first, then each folder's subfolders before its files, alphabetically, children
		// directly under their parent.
		assertEquals(List.of("multi", "a", "c", "z.bin", "y.bin", "b", "x.bin", "top.bin"), rowNames(tree));
		click(tree, "a");
		// A click on a folder row collapses it, hiding c, z.bin and y.bin.
		assertEquals(List.of("multi", "a", "b", "x.bin", "top.bin"), rowNames(tree));
		click(tree, "a");
		// A second click expands it again, back to 8 rows.
		assertEquals(8, rowNames(tree).size());

		// All files start checked; the box unchecks "a" with y.bin and c/z.bin, leaving x.bin and
		// top.bin, 20005 bytes, shown as "20 kB".
		row(tree, "a").findViewById(R.id.tree_list_checkbox).performClick();
		idle();
		TextView count = a.findViewById(R.id.tree_selected_files_value);
		assertEquals("2", count.getText());
		assertEquals("20 kB", ((TextView) a.findViewById(R.id.tree_selected_size_value)).getText());
		assertEquals("2 (of 4)", ((TextView) a.findViewById(R.id.add_files_selected_value)).getText());
		// the Files tab (Robolectric's TabHost keeps its tabs to itself: the tab is selected by index)
		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		idle();
		// With the Files tab current, item 1 is None and item 0 is All.
		shadowOf(a).clickMenuItem(1); // None
		idle();
		assertEquals("0", count.getText());
		shadowOf(a).clickMenuItem(0); // All
		idle();
		assertEquals("4", count.getText());
		row(tree, "a").findViewById(R.id.tree_list_checkbox).performClick();
		// After All, unchecking "a" leaves 2, and a tap on the top.bin row toggles its check,
		// leaving x.bin alone.
		click(tree, "top.bin");
		assertEquals("1", count.getText());
		// Unticks start immediately, so state is stored as 1.
		a.findViewById(R.id.add_start_immediately_cbx).performClick();

		a.findViewById(R.id.add_download_btn1).performClick();
		idle();
		StringBuilder expected = new StringBuilder("1|"); // not started, then the priorities
		// file_index order is the torrent's own, so the expected string follows it rather than the
		// tree's order.
		for (String f : query("SELECT file_name FROM file_list ORDER BY file_index"))
			expected.append(f.equals("multi/b/x.bin") ? "1" : "0");
		assertEquals(List.of(expected.toString()), query("SELECT state, file_priorities FROM torrents"));
	}

	/** Not enough space for all files, or for the chosen ones, shows its dialog and stores nothing;
	 * a smaller choice fits; the same torrent again is "already exists"; Cancel returns to the list. */
	@Test
	public void spaceAndDuplicateChecks() throws Exception {
		freeSpace(10); // 40960 bytes: less than the 51005 of all files
		AddTorrentActivity a = open(torrent.getPath());
		ListView tree = a.findViewById(R.id.tree_file_list);
		a.findViewById(R.id.add_download_btn1).performClick();
		idle();
		assertEquals("There is not enough free space for this torrent.", answerDialog());
		// Without top.bin, 51000 bytes are still more than 40960.
		click(tree, "top.bin");
		a.findViewById(R.id.add_download_btn1).performClick();
		idle();
		assertEquals("There is not enough free space for this torrent.", answerDialog());
		assertEquals(0, query("SELECT name FROM torrents").size());
		// Unchecking b as well leaves y.bin and z.bin, 31000 bytes, which fits.
		row(tree, "b").findViewById(R.id.tree_list_checkbox).performClick();
		a.findViewById(R.id.add_download_btn1).performClick();
		idle();
		assertEquals(1, query("SELECT name FROM torrents").size());
		assertEquals("TorrentListFragmentActivity", nextStarted());

		// The same file again gives the same hash as the stored row.
		AddTorrentActivity again = open(torrent.getPath());
		again.findViewById(R.id.add_download_btn1).performClick();
		idle();
		assertEquals("This torrent is already in the list.", answerDialog());
		assertEquals(1, query("SELECT name FROM torrents").size());
		// The dialog's OK keeps the screen open and starts nothing.
		assertEquals(null, nextStarted());
		again.findViewById(R.id.add_cancel_btn1).performClick();
		assertEquals("TorrentListFragmentActivity", nextStarted());
		assertEquals(1, query("SELECT name FROM torrents").size());
	}

	/** Another app hands a gzipped torrent as a file URI, or a torrent as a content URI (gzipped, with
	 * other extras, or with no name from its provider: the invalid file dialog). */
	@Test
	public void opensFileAndContentUris() throws Exception {
		File gz = new File(root, "packed.torrent");
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			out.write(Files.readAllBytes(torrent.toPath()));
		}
		AddTorrentActivity a = Robolectric.buildActivity(AddTorrentActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(gz))).setup().get();
		idle();
		assertEquals("multi", ((TextView) a.findViewById(R.id.add_torrent_name_value)).getText());

		// The provider under authority "docs" supplies only names; the bytes come from streams
		// registered with the resolver.
		Robolectric.setupContentProvider(Provider.class, "docs");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStream(Uri.parse("content://docs/1"), new FileInputStream(torrent));
		a = Robolectric.buildActivity(AddTorrentActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("content://docs/1"))).setup().get();
		idle();
		assertEquals("multi", ((TextView) a.findViewById(R.id.add_torrent_name_value)).getText());

		// gzipped (copied to the cache under its name, then unpacked), or with an extra that is no path
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStream(Uri.parse("content://docs/2"), new FileInputStream(gz));
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStream(Uri.parse("content://docs/3"), new FileInputStream(torrent));
		// docs/2 is gzipped under a .torrent name; docs/3 carries an extra that is no path.
		for (Intent i : new Intent[] { new Intent(Intent.ACTION_VIEW, Uri.parse("content://docs/2")),
				new Intent(Intent.ACTION_VIEW, Uri.parse("content://docs/3")).putExtra("from", "mail") }) {
			a = Robolectric.buildActivity(AddTorrentActivity.class, i).setup().get();
			idle();
			assertEquals("multi", ((TextView) a.findViewById(R.id.add_torrent_name_value)).getText());
		}
		// a provider that gives no name: nothing to read, the invalid file dialog
		a = Robolectric.buildActivity(AddTorrentActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("content://docs/none"))).setup().get();
		idle();
		assertEquals("This is not a valid torrent file.", answerDialog());
		assertTrue(a.isFinishing());
	}

	/** The tree keeps the choice when the screen is recreated (rotation), builds its rows once when its
	 * view is made again on the same fragment, and keeps All / None when the menu is rebuilt. */
	@Test
	public void treeSurvivesRecreation() throws Exception {
		ActivityController<AddTorrentActivity> c = Robolectric.buildActivity(AddTorrentActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AddTorrentActivity.class).putExtra("path", torrent.getPath()))
				.setup();
		idle();
		((TabHost) c.get().findViewById(android.R.id.tabhost)).setCurrentTab(1); // Files
		idle();
		// Rebuilt while the Files tab is current, the menu holds only items 0 and 1.
		c.get().invalidateOptionsMenu();
		idle();
		Menu menu = shadowOf(c.get()).getOptionsMenu();
		assertTrue(menu.size() == 2 && menu.findItem(0) != null && menu.findItem(1) != null);

		Fragment f = c.get().getSupportFragmentManager().findFragmentByTag("TreeFileListFragment");
		// Detach and attach destroy and remake the fragment's view on the same instance; the rows
		// must not be added twice.
		f.getFragmentManager().beginTransaction().detach(f).commit();
		idle();
		f.getFragmentManager().beginTransaction().attach(f).commit();
		idle();
		ListView tree = c.get().findViewById(R.id.tree_file_list);
		assertEquals(List.of("multi", "a", "c", "z.bin", "y.bin", "b", "x.bin", "top.bin"), rowNames(tree));

		row(tree, "a").findViewById(R.id.tree_list_checkbox).performClick();
		idle();
		// Recreating the activity must keep "a" unchecked, so 2 files stay selected.
		c.recreate();
		idle();
		assertEquals("2", ((TextView) c.get().findViewById(R.id.tree_selected_files_value)).getText());
	}

	/** A file that is no torrent, plain or gzipped: the picker and the add screen show the dialog,
	 * whose OK closes the add screen. */
	@Test
	public void invalidTorrentShowsItsDialog() throws Exception {
		File bad = new File(root, "bad.torrent"), badGz = new File(root, "badgz.torrent");
		Files.write(bad.toPath(), "not a torrent".getBytes());
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(badGz))) {
			out.write("not a torrent".getBytes());
		}
		FilePickerActivity picker = Robolectric.setupActivity(FilePickerActivity.class);
		idle();
		// The picker checks the file itself and starts no add screen for it.
		click(picker.findViewById(android.R.id.list), "bad.torrent");
		assertEquals("This is not a valid torrent file.", answerDialog());
		assertEquals(null, nextStarted());

		// Plain and gzipped garbage must both fail, and the dialog's OK finishes the screen.
		for (File f : new File[] { bad, badGz }) {
			AddTorrentActivity a = open(f.getPath());
			assertEquals("This is not a valid torrent file.", answerDialog());
			assertTrue(a.isFinishing());
		}
	}

	/** Another app's provider: a display name (none for content://docs/none), no "_data" (the content is
	 * registered with the resolver). */
	public static class Provider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { "_display_name" });
			// The path "/none" gives a null display name; every other path gives "shared.torrent".
			c.addRow(new Object[] { uri.getPath().equals("/none") ? null : "shared.torrent" });
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Free 4096-byte blocks in the default download folder (Robolectric reports 0 for an unknown folder). */
	static void freeSpace(int blocks) {
		// Total, free and available blocks are all set to the same count; Util.getStorageFreeSpace
		// reads the available ones.
		ShadowStatFs.registerStats(Util.getDefaultDownloadPath(), blocks, blocks, blocks);
	}

	static AddTorrentActivity open(String path) {
		AddTorrentActivity a = Robolectric.buildActivity(AddTorrentActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AddTorrentActivity.class).putExtra("path", path))
				.setup().get();
		idle();
		return a;
	}

	/** Runs the main looper, layout passes included. */
	static void idle() {
		// Runs tasks posted for up to 100 ms ahead, so short delays run as well.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The simple class name of the next activity the app started, or null. */
	static String nextStarted() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The regex keeps the part after the last dot:
		// "com.valvivan.bittorrent.TorrentListFragmentActivity" gives
		// "TorrentListFragmentActivity".
		return i == null ? null : i.getComponent().getShortClassName().replaceFirst(".*\\.", "");
	}

	/** The message of the dialog on screen, which is then closed with its OK. */
	static String answerDialog() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// A dialog that was already answered is not showing, so each dialog is read at most once.
		if (d == null || !d.isShowing()) return null;
		// The app's own R.id.message, as used by its dialogs.
		String message = ((TextView) d.findViewById(R.id.message)).getText().toString();
		// The OK click closes the dialog; for an invalid file it also finishes the add screen.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return message;
	}

	/** The texts of the visible TextViews under v, in screen order. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// Invisible subtrees are skipped, so a hidden tab's texts are not counted.
		if (v.getVisibility() != View.VISIBLE) return out;
		// Empty texts are skipped.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	static List<String> rowNames(ListView tree) {
		List<String> out = new ArrayList<String>();
		// Only rows laid out as children are read, which is why the tall screen is configured.
		for (int i = 0; i < tree.getChildCount(); i++)
			out.add(((TextView) tree.getChildAt(i).findViewById(R.id.tree_list_item_description)).getText().toString());
		return out;
	}

	static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
		// The error lists the visible texts, so a missing row shows what was there instead.
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	/** Taps the row showing text, as a user does. */
	static void click(ListView list, String text) {
		View r = row(list, text);
		// performItemClick goes through the list's item-click listener with the row's position and
		// id, as a tap does.
		int pos = list.getPositionForView(r);
		list.performItemClick(r, pos, list.getItemIdAtPosition(pos));
		idle();
	}

	static List<String> query(String sql, String... args) {
		Cursor c = TorrentSQLHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, args);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			// Each row's columns joined with "|", in select order.
			StringBuilder r = new StringBuilder(c.getString(0));
			for (int i = 1; i < c.getColumnCount(); i++) r.append('|').append(c.getString(i));
			rows.add(r.toString());
		}
		c.close();
		return rows;
	}
}
