/*
 * Exercises FolderPickerActivity on the Robolectric external storage folder: which entries it
 * lists, moving down, up and back, creating a folder through its dialog, and storing a selected
 * folder that the settings and add screens then show. The tests drive the activity through menu
 * ids, list clicks and key events. They read the list back as folder names from the fragment's
 * adapter.
 */
package com.valvivan.bittorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivan.bittorrent.filemanager.FolderPickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job 8: the download folder picker, opened from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class FolderPickerTest {
	// FolderPickerActivity's menu item ids
	private static final int UP = 0, SELECT = 1, CREATE = 2;
	private File root;

	@Before
	public void setUp() throws Exception {
		Fixtures.freshDatabase();
		// The plain file a.torrent is created so the listing checks can show that files are left
		// out.
		root = Environment.getExternalStorageDirectory();
		new File(root, "Films/Old").mkdirs();
		new File(root, "music").mkdirs();
		new File(root, "a.torrent").createNewFile();
	}

	@Test
	public void listsOnlyFoldersAndClimbsWithUpAndBack() {
		FolderPickerActivity a = Robolectric.setupActivity(FolderPickerActivity.class);
		assertEquals(List.of("Films", "music"), shown(a));
		assertEquals(root.getPath(), a.getActionBar().getSubtitle());
		open(a, "Films");
		open(a, "Old");
		assertEquals(root.getPath() + "/Films/Old", a.getActionBar().getSubtitle());
		// From Films/Old, UP moves to Films, whose only child is Old.
		shadowOf(a).clickMenuItem(UP);
		assertEquals(List.of("Old"), shown(a));
		// Back climbs like UP while below the root; at the root it finishes the activity, as the
		// next two checks show.
		back(a);
		assertEquals(List.of("Films", "music"), shown(a));
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void newFolderNeedsANameAndToastsItsResult() {
		FolderPickerActivity a = Robolectric.setupActivity(FolderPickerActivity.class);
		// The loop makes the same name twice: the first run creates New, the second fails because
		// New exists, and the list still holds a single New.
		for (String toast : new String[] { "Folder created", "The folder could not be created" }) {
			shadowOf(a).clickMenuItem(CREATE);
			SettingsTest.idle();
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			Button ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
			EditText name = (EditText) d.findViewById(R.id.dialog_new_folder_edit);
			// OK stays disabled for an empty or blank name and is enabled once the text has
			// non-space characters.
			assertFalse(ok.isEnabled());
			name.setText("  ");
			assertFalse(ok.isEnabled());
			name.setText("New");
			assertTrue(ok.isEnabled());
			ok.performClick();
			SettingsTest.idle();
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
			assertEquals(List.of("Films", "music", "New"), shown(a));
		}
	}

	/** Select stores the folder: the settings screen and then the add screen show it. */
	@Test
	public void selectStoresTheFolderThatSettingsAndTheAddScreenShow() throws Exception {
		TorrentPreferenceActivity settings = Robolectric.setupActivity(TorrentPreferenceActivity.class);
		SettingsTest.click(settings, settings.findPreference("download_folder"));
		// The picker is built from the very intent the settings screen started, so any extras it
		// carries reach the picker.
		Intent started = shadowOf(settings).getNextStartedActivity();
		FolderPickerActivity a = Robolectric.buildActivity(FolderPickerActivity.class, started).setup().get();
		open(a, "Films");
		// SELECT stores the folder now listed, Films, and closes the picker.
		shadowOf(a).clickMenuItem(SELECT);
		assertTrue(a.isFinishing());
		String films = root.getPath() + "/Films";
		assertEquals(films, PreferenceManager.getDefaultSharedPreferences(a).getString("download_folder", null));
		// The settings screen, still open behind the picker, shows the new folder as its summary.
		assertEquals(films, settings.findPreference("download_folder").getSummary());

		// The data folder is created under root only now, after the listing checks that it would
		// otherwise have joined.
		File torrent = Fixtures.makeTorrent(new File(root, "data"), "one", "one:1000");
		AddTorrentActivity add = Robolectric.buildActivity(AddTorrentActivity.class,
				new Intent().putExtra(AddTorrentActivity.TORRENT_PATH_KEY, torrent.getPath())).setup().get();
		// The add screen takes its default save folder from the stored setting.
		assertEquals(films, ((TextView) add.findViewById(R.id.add_save_to_value)).getText().toString());
	}

	private static ListView list(FolderPickerActivity a) {
		// The list lives in the fragment tagged FolderPicker and is looked up again on each call.
		return ((ListFragment) a.getFragmentManager().findFragmentByTag("FolderPicker")).getListView();
	}

	private static List<String> shown(FolderPickerActivity a) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list(a).getAdapter().getCount(); i++)
			names.add(((File) list(a).getAdapter().getItem(i)).getName());
		return names;
	}

	private static void open(FolderPickerActivity a, String name) {
		// The position is the name's index in the current listing, and no row view is passed.
		list(a).performItemClick(null, shown(a).indexOf(name), 0);
	}

	private static void back(FolderPickerActivity a) {
		// The back key is sent as a full press, down then up, the way a hardware key delivers it.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
