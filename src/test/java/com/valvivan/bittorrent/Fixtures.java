/*
 * Shared setup for the Robolectric tests. It builds torrents and runs seeders through a python
 * helper script, resets the database singleton, inserts torrent rows as the app would, and starts
 * DownloadService with its binder wired for bindService. It also pumps the main looper while
 * waiting for a condition. Tests call freshDatabase first, then makeTorrent, addRow or seed as
 * needed, then startService and waitFor.
 */
package com.valvivan.bittorrent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.database.sqlite.SQLiteDatabase;
import android.content.ContentValues;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: test torrents, a fresh database, the service as Android would run it. */
public class Fixtures {
	/**
	 * The path is relative, so it resolves against the working directory and the tests must run
	 * from the module folder.
	 */
	static final String LT_PY = new File("src/test/resources/lt.py").getAbsolutePath();

	/** Robolectric gives each test a new app; the database helper is a process-wide singleton. */
	static void freshDatabase() throws Exception {
		Field f = TorrentSQLHelper.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		// The field is static, so the target object passed is null; the value set is null too.
		f.set(null, null);
	}

	/** Writes the data under dir and returns dir/name.torrent; specs are "path:size". */
	static File makeTorrent(File dir, String name, String... specs) throws Exception {
		// The script is run with a fixed interpreter path; its make arguments are the data folder,
		// the name and then each spec.
		List<String> cmd = new ArrayList<String>(List.of("/usr/bin/python3", LT_PY, "make", dir.getPath(), name));
		cmd.addAll(List.of(specs));
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		// inheritIO puts the script's output in the test log, and any nonzero exit aborts the
		// calling test.
		if (p.waitFor() != 0) throw new IllegalStateException("lt.py make failed");
		return new File(dir, name + ".torrent");
	}

	/** A python3-libtorrent seeder on 127.0.0.1:port, optionally connecting to a peer port at a rate (lt.py seed); destroy it when done. */
	static Process seed(File torrent, File savePath, int port, int... peerAndRate) throws Exception {
		List<String> cmd = new ArrayList<String>(List.of("/usr/bin/python3", LT_PY, "seed", torrent.getPath(),
				savePath.getPath(), String.valueOf(port)));
		for (int n : peerAndRate) cmd.add(String.valueOf(n));
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Only standard output is piped. Reading one line blocks until the script writes it or
		// exits, so the caller does not go on before the seeder has written that line.
		new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		return p;
	}

	/** Creates the service and lets bindService hand out its binder, as Android does once it runs. */
	static DownloadService startService() {
		Application app = RuntimeEnvironment.getApplication();
		// create() runs onCreate. The binder from onBind is then registered, so bindService calls
		// from activities connect to this same instance.
		ServiceController<DownloadService> c = Robolectric.buildService(DownloadService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				c.get().onBind(null));
		return c.get();
	}

	/** Runs the main looper (the service's 500 ms refresh) while the engine works, until cond holds. */
	static boolean waitFor(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		// Each pass advances the looper clock by 500 ms, running due tasks such as the refresh,
		// then checks cond and sleeps 100 ms of real time for the engine's own threads. cond is
		// never checked before the first idle, and a timeout returns false rather than throwing.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			if (cond.getAsBoolean()) return true;
			Thread.sleep(100);
		}
		return false;
	}

	/** Copies the .torrent inside the app and stores its rows as the add screen does; returns the hash. */
	static String addRow(File torrent, File saveDir, int state) throws Exception {
		String path = torrent.getPath(), hash = DownloadService.mLibTorrent.GetTorrentHash(path);
		String[] files = DownloadService.mLibTorrent.GetTorrentFileList(path);
		long[] sizes = DownloadService.mLibTorrent.GetTorrentFileSizes(path);
		// The .torrent is copied to the app's internal path under its hash; without a replace
		// option the copy throws if a file is already there.
		Files.copy(torrent.toPath(), new File(Util.getTorrentFileInternalPath(hash, RuntimeEnvironment.getApplication())).toPath());
		SQLiteDatabase db = TorrentSQLHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("name", DownloadService.mLibTorrent.GetTorrentName(path));
		v.put("hash_info", hash);
		v.put("state", state);
		v.put("save_path", saveDir.getPath());
		// One priority digit per file, all '1': a two-file torrent stores '11'.
		v.put("file_priorities", "1".repeat(files.length));
		v.put("type", 0);
		v.put("num_files", files.length);
		v.put("force_recheck", 0);
		v.put("tid", 1);
		db.insert("torrents", null, v);
		// Each file gets one file_list row, indexed in the order the engine lists the files, with
		// its size taken from the parallel array.
		for (int i = 0; i < files.length; i++) {
			ContentValues f = new ContentValues();
			f.put("hash_info", hash);
			f.put("file_name", files[i]);
			f.put("file_size", sizes[i]);
			f.put("file_index", i);
			db.insert("file_list", null, f);
		}
		return hash;
	}
}
