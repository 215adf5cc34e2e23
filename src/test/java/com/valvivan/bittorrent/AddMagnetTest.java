/*
 * Covers adding a magnet three ways: the list's Add-magnet dialog, a magnet: VIEW intent to
 * AddMagnetActivity, and that activity with no link. Each path writes a row to the torrents table,
 * which the tests read back through AddTorrentTest.query. Only the dialog test starts
 * DownloadService, hands it the start intent itself and checks that the native session then knows
 * the hash. tearDown aborts that session.
 */
package com.valvivan.bittorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job 4: a magnet from the list's Add-magnet dialog or from a magnet: link. */
@RunWith(RobolectricTestRunner.class)
public class AddMagnetTest {
	/**
	 * 40 lower-case hex characters, the hash form the native layer takes.
	 */
	static final String HASH = "0123456789abcdef0123456789abcdef01234567";
	/**
	 * The "+" in dn decodes to a space, so the stored and shown name is "Some Film".
	 */
	static final String MAGNET = "magnet:?xt=urn:btih:" + HASH + "&dn=Some+Film&tr=http://127.0.0.1:1/announce";
	DownloadService service;

	@Before
	public void setUp() throws Exception {
		Fixtures.freshDatabase();
	}

	@After
	public void tearDown() {
		// service is set in one test only; aborting its session keeps the torrents added there out
		// of later tests.
		if (service != null) DownloadService.mLibTorrent.AbortSession();
	}

	/** Clipboard prefill → OK stores the magnet, starts the service and binds it; the service adds it.
	 * Once the list holds the service, the next magnet is handed to it at once. */
	@Test
	public void listDialogAddsMagnet() throws Exception {
		service = Fixtures.startService(); // Android's part of the dialog's startService, done first: the bind needs its binder
		clipboard(MAGNET);
		TorrentListFragmentActivity list = Robolectric.setupActivity(TorrentListFragmentActivity.class);
		AlertDialog d = openDialog(list);
		assertEquals(MAGNET, ((EditText) d.findViewById(R.id.dialog_magnet_link_edit)).getText().toString());
		// A magnet: text from the clipboard fills the field and enables OK.
		assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AddTorrentTest.idle();

		// Columns joined by "|": type 1 marks a magnet here (a .torrent file gets 0), and state 0
		// is the started state, since unticking start immediately stores 1.
		assertEquals(List.of(HASH + "|Some Film|1|0|" + MAGNET),
				AddTorrentTest.query("SELECT hash_info, name, type, state, uri FROM torrents"));
		Intent started = null;
		// The start can come later than idle(), so the test polls up to 50 times at 100 ms, about
		// 5 s in all.
		for (int i = 0; i < 50 && started == null; i++, Thread.sleep(100))
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		// The list holds the very service instance that the test started.
		assertEquals(service, list.getDownloadService());
		// Robolectric does not call onStartCommand by itself, so the test passes the recorded
		// intent with startId 1.
		service.onStartCommand(started, 0, 1);
		assertNotNull(service.getTorrentStatus(HASH));

		// replace changes every "0123", in the hash three times, giving a second hash that
		// HASH.replace below computes the same way.
		String other = MAGNET.replace("0123", "4567");
		clipboard(other);
		openDialog(list).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AddTorrentTest.idle();
		// No start intent is fed this time: once the list holds the service, OK hands the magnet
		// to it directly.
		assertNotNull(service.getTorrentStatus(HASH.replace("0123", "4567")));
	}

	/** OK only for magnet: text (typed or pasted); a magnet without hash and a known one show their dialogs. */
	@Test
	public void dialogRejectsWhatIsNoNewMagnet() {
		ContentValues row = new ContentValues();
		row.put("hash_info", HASH);
		row.put("state", 1);
		// Pre-inserting HASH makes the later OK on MAGNET hit the duplicate check.
		TorrentSQLHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("torrents", null, row);
		clipboard("just text");
		TorrentListFragmentActivity list = Robolectric.setupActivity(TorrentListFragmentActivity.class);
		AlertDialog d = openDialog(list);
		EditText link = d.findViewById(R.id.dialog_magnet_link_edit);
		Button ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
		// Clipboard text that is no magnet does not prefill the field.
		assertEquals("", link.getText().toString());
		assertFalse(ok.isEnabled());
		d.findViewById(R.id.dialog_magnet_link_paste).performClick();
		assertEquals("just text", link.getText().toString());
		// Paste copies any text, but OK stays disabled without the magnet: prefix.
		assertFalse(ok.isEnabled());

		link.setText("magnet:?dn=no+hash");
		// Only the prefix enables OK; the missing hash is found when OK is pressed.
		assertTrue(ok.isEnabled());
		ok.performClick();
		AddTorrentTest.idle();
		assertEquals("This is not a valid magnet link.", AddTorrentTest.answerDialog());

		d = openDialog(list);
		((EditText) d.findViewById(R.id.dialog_magnet_link_edit)).setText(MAGNET);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AddTorrentTest.idle();
		assertEquals("This torrent is already in the list.", AddTorrentTest.answerDialog());
		// Still one row: the pre-inserted one.
		assertEquals(1, AddTorrentTest.query("SELECT hash_info FROM torrents").size());
	}

	/** A magnet: link from another app: the name is shown, Cancel closes, OK stores it and opens the list. */
	@Test
	public void magnetIntentOpensAddMagnet() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(MAGNET));
		AddMagnetActivity a = Robolectric.buildActivity(AddMagnetActivity.class, view).setup().get();
		assertEquals("Some Film", ((TextView) a.findViewById(R.id.add_magnet_name_value)).getText());
		// Cancel finishes the activity without writing a row.
		a.findViewById(R.id.add_magnet_cancel).performClick();
		assertTrue(a.isFinishing());
		assertEquals(0, AddTorrentTest.query("SELECT hash_info FROM torrents").size());

		a = Robolectric.buildActivity(AddMagnetActivity.class, view).setup().get();
		a.findViewById(R.id.add_magnet_ok).performClick();
		assertEquals(List.of(HASH + "|Some Film|1|0|" + MAGNET),
				AddTorrentTest.query("SELECT hash_info, name, type, state, uri FROM torrents"));
		// OK writes the row and starts the list.
		assertEquals("TorrentListFragmentActivity", AddTorrentTest.nextStarted());

		// the next magnet gets the next tid
		a = Robolectric.buildActivity(AddMagnetActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse(MAGNET.replace("0123", "4567")))).setup().get();
		a.findViewById(R.id.add_magnet_ok).performClick();
		// On a fresh database the two magnets get tid 1 and 2.
		assertEquals(List.of("1", "2"), AddTorrentTest.query("SELECT tid FROM torrents ORDER BY _id"));
	}

	/** Started without a link, OK shows the invalid-link dialog and stores nothing. */
	@Test
	public void addMagnetWithoutLinkRefuses() {
		// The VIEW intent has no data, so the activity has no link to read.
		AddMagnetActivity a = Robolectric.buildActivity(AddMagnetActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
		a.findViewById(R.id.add_magnet_ok).performClick();
		AddTorrentTest.idle();
		assertEquals("This is not a valid magnet link.", AddTorrentTest.answerDialog());
		assertEquals(0, AddTorrentTest.query("SELECT hash_info FROM torrents").size());
	}

	static void clipboard(String text) {
		((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newPlainText("copied", text));
	}

	/** The list's menu: Add magnet. */
	static AlertDialog openDialog(TorrentListFragmentActivity list) {
		// Item 5 is Add magnet in the list's menu.
		shadowOf(list).clickMenuItem(5);
		AddTorrentTest.idle();
		// The dialog is found through its fragment's tag, because the fragment owns it.
		return (AlertDialog) ((DialogFragment) list.getFragmentManager()
				.findFragmentByTag(TorrentListFragmentActivity.AddMagnetDialog.DIALOG_FRAGMENT_TAG)).getDialog();
	}
}
