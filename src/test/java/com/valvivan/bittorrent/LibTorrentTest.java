/*
 * Tests the LibTorrent binding directly, without DownloadService: reading .torrent files, seeding
 * data already on disk, pausing, resuming, removing with and without files, downloading part of a
 * torrent and fetching magnet metadata. Torrents are built by Fixtures.makeTorrent, and seeders
 * run as separate processes on the SEEDER port, talking to the engine's PORT. Each test uses its
 * own LibTorrent and temporary folders. tearDown aborts the session so that ports and torrents do
 * not carry over to the next test.
 */
package com.valvivan.bittorrent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvivan.bittorrent.libtorrent.LibTorrent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

/** The engine through the app's own binding, on torrents made here, inside a loopback-only namespace. */
@RunWith(RobolectricTestRunner.class)
public class LibTorrentTest {
	/**
	 * PORT is where the engine listens once SetSession is called with it; SEEDER is where the
	 * helper seeder listens.
	 */
	static final int PORT = 6990, SEEDER = 6991;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final LibTorrent lt = new LibTorrent();

	@After
	public void tearDown() {
		lt.AbortSession();
	}

	/**
	 * Gives -9 when the engine has no status for the hash, so waitFor conditions can call it
	 * without a null check.
	 */
	private int status(String hash) {
		TorrentStatus ts = lt.GetTorrentStatusInfo(hash);
		return ts == null ? -9 : ts.getStatus();
	}

	/** The hash as BitTorrent defines it: SHA-1 of the bencoded info dictionary (the file's last key). */
	private static String infoHash(File torrent) throws Exception {
		byte[] b = Files.readAllBytes(torrent.toPath());
		// ISO-8859-1 maps each byte to one char, so the string index equals the byte index. Adding
		// 6, the length of '4:info', lands on the 'd' that opens the info dictionary.
		int i = new String(b, StandardCharsets.ISO_8859_1).indexOf("4:infod") + 6;
		// The copy stops one byte short to drop the outer dictionary's closing 'e', which works
		// only while info is the file's last key: for 'd...4:infod...ee' the digest covers
		// 'd...e'.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(b, i, b.length - 1)));
	}

	@Test
	public void readsATorrentFileAndRefusesAnInvalidOne() throws Exception {
		File dir = tmp.newFolder();
		String t = Fixtures.makeTorrent(dir, "album", "cd1/a.bin:40000", "b.bin:20000").getPath();
		assertEquals("album", lt.GetTorrentName(t));
		assertEquals(infoHash(new File(t)), lt.GetTorrentHash(t));
		assertEquals("made by the tests", lt.GetTorrentComment(t));
		// The two specs add up to 40000 + 20000 = 60000 bytes.
		assertEquals(60000, lt.GetTorrentSize(t));
		String[] files = lt.GetTorrentFileList(t);
		long[] sizes = lt.GetTorrentFileSizes(t);
		// The listing order is not asserted, so the names are sorted first: album/b.bin comes
		// before album/cd1/a.bin.
		Arrays.sort(files);
		assertArrayEquals(new String[] { "album/b.bin", "album/cd1/a.bin" }, files);
		// The sizes are summed for the same reason, since they follow the unsorted order.
		assertEquals(60000, sizes[0] + sizes[1]);
		TorrentFile d = lt.GetTorrentDetails(t);
		assertEquals("album", d.getTorrentName());
		assertEquals(lt.GetTorrentHash(t), d.getTorrentHash());
		assertEquals("lt.py", d.getTorrentCreator());
		assertEquals(2, d.getNumFiles());
		assertEquals(16384, d.getPieceLength());
		// 60000 / 16384 is about 3.66, so the last of the 4 pieces is partial.
		assertEquals(4, d.getNumPieces());
		assertEquals(60000, d.getTotalSize());
		assertArrayEquals(new String[] { "http://127.0.0.1:1/announce" }, d.getTrackers());

		File bad = new File(dir, "bad.torrent");
		Files.write(bad.toPath(), "d4:infoi1ee not a torrent".getBytes());
		// A file that is not a valid torrent gives null from these readers, while a missing file
		// gives an empty list instead.
		assertNull(lt.GetTorrentName(bad.getPath()));
		assertNull(lt.GetTorrentHash(bad.getPath()));
		assertNull(lt.GetTorrentDetails(bad.getPath()));
		assertEquals(0, lt.GetTorrentFileList(new File(dir, "missing.torrent").getPath()).length);
	}

	/** Data already on disk: seeding, pause, resume, stop with resume data, start again from it, delete with files. */
	@Test
	public void seedsDataOnDiskThenPausesResumesStopsAndDeletes() throws Exception {
		File dir = tmp.newFolder(), resume = tmp.newFolder();
		String t = Fixtures.makeTorrent(dir, "album", "cd1/a.bin:40000", "b.bin:20000").getPath();
		String hash = lt.GetTorrentHash(t);
		assertTrue(lt.SetSession(PORT, 0, 0, 50, 4));
		// The data is already in dir, so after checking, the torrent seeds without any peer.
		assertTrue(lt.AddTorrentO(dir.getPath(), t, 1, false, resume.getPath()));
		assertTrue(Fixtures.waitFor(() -> status(hash) == TorrentStatus.STATUS_SEEDING, 20000));
		// Once the torrent is complete, each file's downloaded byte count equals its size.
		assertArrayEquals(lt.GetTorrentFileSizes(t), lt.GetFilesProgress(hash));
		TorrentStatus ts = lt.GetTorrentStatusInfo(hash);
		assertEquals(1f, ts.progress, 0f);
		assertEquals(60000, ts.totalDone);

		assertTrue(lt.PauseTorrentO(hash));
		assertTrue(lt.GetTorrentStatusInfo(hash).paused);
		assertTrue(lt.ResumeTorrentO(hash));
		assertFalse(lt.GetTorrentStatusInfo(hash).paused);

		// With these flags, the removal writes resume data to the folder and leaves the files in
		// place, as the next checks show.
		assertTrue(lt.RemoveTorrentO(hash, true, false, resume.getPath()));
		File fastresume = new File(resume, hash + ".fastresume");
		assertTrue(new String(Files.readAllBytes(fastresume.toPath()), StandardCharsets.ISO_8859_1).contains("libtorrent resume file"));
		assertNull(lt.GetTorrentStatusInfo(hash));
		assertTrue(new File(dir, "album/cd1/a.bin").exists());

		// Added again with the same resume folder, the torrent returns to seeding.
		assertTrue(lt.AddTorrentO(dir.getPath(), t, 1, false, resume.getPath()));
		assertTrue(Fixtures.waitFor(() -> status(hash) == TorrentStatus.STATUS_SEEDING, 20000));
		// With the flags reversed, the removal deletes the files; the deletion finishes later,
		// which is why the next line waits.
		assertTrue(lt.RemoveTorrentO(hash, false, true, resume.getPath()));
		assertTrue(Fixtures.waitFor(() -> !new File(dir, "album/cd1/a.bin").exists() && !new File(dir, "album/b.bin").exists(), 10000));
		// The hash is gone from the session, so resuming it fails.
		assertFalse(lt.ResumeTorrentO(hash));
	}

	/** A real transfer from a seeder on loopback: a skipped file is not fetched. */
	@Test
	public void downloadsOnlyTheFilesWanted() throws Exception {
		File seeded = tmp.newFolder(), dl = tmp.newFolder();
		String t = Fixtures.makeTorrent(seeded, "album", "keep.bin:32768", "skip.bin:32768").getPath(), hash = lt.GetTorrentHash(t);
		lt.SetSession(PORT, 0, 0, 50, 4);
		// as DownloadService does: add, then set the stored priorities
		assertTrue(lt.AddTorrentO(dl.getPath(), t, 1, false, tmp.newFolder().getPath()));
		// Index 0, keep.bin, stays wanted, while index 1, skip.bin, is set to 0.
		assertTrue(lt.SetTorrentFilesPriorityByHash(new byte[] { 1, 0 }, hash));
		// The extra argument makes the seeder connect to the engine's PORT.
		Process seeder = Fixtures.seed(new File(t), seeded, SEEDER, PORT);
		try {
			// The torrent is expected to reach finished rather than seeding, since one file is
			// left out.
			assertTrue(Fixtures.waitFor(() -> status(hash) == TorrentStatus.STATUS_FINISHED, 15000));
			assertArrayEquals(new long[] { 32768, 0 }, lt.GetFilesProgress(hash));
			assertEquals(32768, new File(dl, "album/keep.bin").length());
			assertFalse(new File(dl, "album/skip.bin").exists());
		} finally {
			seeder.destroy();
			seeder.waitFor();
		}
	}

	/** A magnet waits for metadata while no peer has it, and takes it from a seeder named in x.pe. */
	@Test
	public void magnetGetsItsMetadataFromASeeder() throws Exception {
		File seeded = tmp.newFolder(), dl = tmp.newFolder(), resume = tmp.newFolder();
		File torrent = Fixtures.makeTorrent(seeded, "album", "cd1/a.bin:40000", "b.bin:20000");
		// The lonely hash matches no torrent and no peer, so its magnet can only wait for
		// metadata.
		String hash = lt.GetTorrentHash(torrent.getPath()), lonely = "0123456789abcdef0123456789abcdef01234567";
		lt.SetSession(PORT, 0, 0, 50, 4);
		assertTrue(lt.AddMagnetO(dl.getPath(), "magnet:?xt=urn:btih:" + lonely, 1, false, lonely, resume.getPath()));
		// One second of real time gives the engine a chance to start the magnet, with no looper
		// pumping involved.
		Thread.sleep(1000);
		assertEquals(TorrentStatus.STATUS_DOWNLOADING_METADATA, status(lonely));
		assertNull(lt.GetMetadataDetails(lonely));
		assertNull(lt.GetMetadataFileList(lonely));

		Process seeder = Fixtures.seed(torrent, seeded, SEEDER);
		try {
			// x.pe names the seeder's address directly, so the engine needs no tracker to find it.
			assertTrue(lt.AddMagnetO(dl.getPath(), "magnet:?xt=urn:btih:" + hash + "&x.pe=127.0.0.1:" + SEEDER, 1, false, hash, resume.getPath()));
			assertTrue(Fixtures.waitFor(() -> lt.GetMetadataDetails(hash) != null, 15000));
			assertEquals("album", lt.GetMetadataDetails(hash).getTorrentName());
			assertArrayEquals(lt.GetTorrentFileList(torrent.getPath()), lt.GetMetadataFileList(hash));
			assertArrayEquals(lt.GetTorrentFileSizes(torrent.getPath()), lt.GetMetadataFileSizes(hash));
			File made = new File(dl, hash + ".torrent");
			assertTrue(lt.GenerateTorrentFromMagnet(hash, made.getPath()));
			// The written .torrent hashes to the magnet's hash, so its info part matches the
			// original torrent.
			assertEquals(hash, lt.GetTorrentHash(made.getPath()));
		} finally {
			seeder.destroy();
			seeder.waitFor();
		}
	}
}
