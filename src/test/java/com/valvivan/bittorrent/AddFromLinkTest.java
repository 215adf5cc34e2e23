/*
 * Drives AddTorrentUrlActivity with Robolectric. The activity queues a DownloadManager request and
 * finishes. The test then acts as the DownloadManager: it sets the request's status and broadcasts
 * ACTION_DOWNLOAD_COMPLETE, after which the app starts AddTorrentActivity or shows a toast.
 * DownloadedFileShadow supplies the local file name through a static field that the test sets
 * before the broadcast. queued() maps the one queued request back to its ShadowRequest.
 */
package com.valvivan.bittorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 3: a link to a .torrent is downloaded hidden by the DownloadManager, then opened in the add screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddFromLinkTest.DownloadedFileShadow.class)
public class AddFromLinkTest {
	Application app;
	DownloadManager dm;

	/** Robolectric's DownloadManager has no downloaded file: this one names the file the test "downloaded". */
	@Implements(DownloadManager.class)
	public static class DownloadedFileShadow extends ShadowDownloadManager {
		/**
		 * Static, because Robolectric creates the shadow; every cursor returned by query reads it.
		 */
		static String localFile;

		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query query) {
			// Wrapping keeps every other column from Robolectric's cursor and replaces only
			// COLUMN_LOCAL_FILENAME.
			return new CursorWrapper(super.query(query)) {
				@Override
				public String getString(int column) {
					return column == getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME) ? localFile : super.getString(column);
				}
			};
		}
	}

	@Before
	public void setUp() throws Exception {
		// A fresh database keeps rows written by earlier tests out of these assertions.
		Fixtures.freshDatabase();
		app = RuntimeEnvironment.getApplication();
		dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/** VIEW of a link queues a hidden download; its completion opens the add screen with the file. */
	@Test
	public void linkIsDownloadedAndOpened() throws Exception {
		AddTorrentUrlActivity a = Robolectric.buildActivity(AddTorrentUrlActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/files/linked.torrent"))).setup().get();
		// The activity shows nothing: it finishes as soon as the request is queued.
		assertTrue(a.isFinishing());
		assertEquals(1, ((ShadowDownloadManager) Shadow.extract(dm)).getRequestCount());
		ShadowDownloadManager.ShadowRequest r = queued();
		assertEquals("https://example.org/files/linked.torrent", r.getUri().toString());
		assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, r.getNotificationVisibility());
		// Hidden from both the notification area and the Downloads app.
		assertFalse(r.getVisibleInDownloadsUi());

		// the DownloadManager's part: the file arrives and the completion is broadcast
		DownloadedFileShadow.localFile = Fixtures.makeTorrent(app.getExternalCacheDir(), "linked", "linked:3000").getPath();
		r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, r.getId()));
		// The broadcast is only delivered when the main looper runs.
		AddTorrentTest.idle();

		Intent add = shadowOf(app).getNextStartedActivity();
		// On success the app starts the add screen, which is then built from that very intent.
		assertEquals(AddTorrentActivity.class.getName(), add.getComponent().getClassName());
		AddTorrentActivity screen = Robolectric.buildActivity(AddTorrentActivity.class, add).setup().get();
		AddTorrentTest.idle();
		assertEquals("linked", ((TextView) screen.findViewById(R.id.add_torrent_name_value)).getText());
	}

	/** A torcache link is cut at "?title="; a failed download shows the toast and opens nothing. */
	@Test
	public void torcacheTitleIsCutAndFailureToasts() {
		Robolectric.buildActivity(AddTorrentUrlActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://torcache.net/torrent/ABCD.torrent?title=some-name"))).setup();
		ShadowDownloadManager.ShadowRequest r = queued();
		// Everything from "?title=" on is dropped before the request is queued.
		assertEquals("http://torcache.net/torrent/ABCD.torrent", r.getUri().toString());

		r.setStatus(DownloadManager.STATUS_FAILED);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, r.getId()));
		AddTorrentTest.idle();
		assertEquals("The torrent file could not be downloaded", ShadowToast.getTextOfLatestToast());
		// A failed download starts no activity.
		assertEquals(null, AddTorrentTest.nextStarted());
	}

	/** The one queued request. */
	ShadowDownloadManager.ShadowRequest queued() {
		// The query without filters lists all requests, and each test queues exactly one, so the
		// first row is it.
		Cursor c = dm.query(new DownloadManager.Query());
		c.moveToFirst();
		long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
		c.close();
		// getRequest returns the Request, and extracting its shadow gives access to status and
		// visibility.
		return Shadow.extract(((ShadowDownloadManager) Shadow.extract(dm)).getRequest(id));
	}
}
