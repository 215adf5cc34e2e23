/*
 * Declares native methods whose bodies live in the torrentjni library, which is loaded once when
 * the class is first used. The Java object has no fields, so every instance reaches the same
 * process-wide session held in native code. Path methods read a .torrent file without touching the
 * session. Hash methods look up a torrent the session already holds. Session, status and file
 * details come back as SessionStatus, TorrentStatus and TorrentFile objects built on the native
 * side.
 */
package com.valvivan.bittorrent.libtorrent;

import com.valvivan.bittorrent.SessionStatus;
import com.valvivan.bittorrent.TorrentFile;
import com.valvivan.bittorrent.TorrentStatus;

/**
 * Binding to libtorrent-rasterbar (src/main/jni). One session serves the whole process; methods
 * taking a path read a .torrent file, methods taking a hash (40 lower-case hex characters) act on
 * a torrent in the session. Methods returning boolean tell whether they did it; the others return
 * null when the file is no valid torrent or the hash is not in the session.
 */
public class LibTorrent {
	static {
		// When the library cannot be found, class initialisation fails with UnsatisfiedLinkError,
		// so no method here can be reached.
		System.loadLibrary("torrentjni");
	}

	public LibTorrent() {
	}

	/* session; limits in kB/s, 0 = unlimited */
	public native boolean SetSession(int listenPort, int uploadLimit, int downloadLimit, int maxConnections, int maxUploads);

	public native boolean SetSessionOptions(boolean lsd, boolean upnp, boolean natpmp);

	public native boolean PauseSession();

	public native boolean ResumeSession();

	public native boolean AbortSession();

	public native SessionStatus GetSessionStatus();

	public native void AlertMonitor();

	/* .torrent file by path */
	public native String GetTorrentName(String torrentFile);

	public native String GetTorrentHash(String torrentFile);

	public native String GetTorrentComment(String torrentFile);

	public native long GetTorrentSize(String torrentFile);

	public native String[] GetTorrentFileList(String torrentFile);

	public native long[] GetTorrentFileSizes(String torrentFile);

	public native TorrentFile GetTorrentDetails(String torrentFile);

	/* torrent in the session by hash; storage mode 0 allocate, 1 sparse */
	public native boolean AddTorrentO(String savePath, String torrentFile, int storageMode, boolean paused, String resumeDir);

	/**
	 * The hash is passed beside the uri, so the caller chooses the key under which the magnet is
	 * known.
	 */
	public native boolean AddMagnetO(String savePath, String uri, int storageMode, boolean paused, String hash, String resumeDir);

	public native boolean PauseTorrentO(String hash);

	public native boolean ResumeTorrentO(String hash);

	public native boolean ForceRecheck(String hash);

	public native boolean RemoveTorrentO(String hash, boolean saveResumeFirst, boolean deleteFiles, String resumeDir);

	public native boolean SaveResumeData(String hash, String resumeDir);

	/* one byte per file: 0 skip, 1 download */
	public native boolean SetTorrentFilesPriorityByHash(byte[] priorities, String hash);

	public native TorrentStatus GetTorrentStatusInfo(String hash);

	public native long[] GetFilesProgress(String hash);

	/**
	 * Metadata methods take a hash, so they serve magnets whose file list comes from peers and not
	 * from a file on disk.
	 */
	public native TorrentFile GetMetadataDetails(String hash);

	public native String[] GetMetadataFileList(String hash);

	public native long[] GetMetadataFileSizes(String hash);

	public native boolean GenerateTorrentFromMagnet(String hash, String torrentFile);
}
