/*
 * Value object for one torrent's status update: the torrent hash, a TorrentStatus, an ETA string
 * and a flag for whether the status is new. Outside code can only read it through the getters, and
 * only classes in this package can construct it.
 */
package com.valvivan.bittorrent;

public class StatusEvent {
	TorrentStatus mTorrentStatus;
	String mETA;
	boolean mNewStatus;
	String mHash;

	StatusEvent(String hash, TorrentStatus status, String eta, boolean newStatus) {
		mTorrentStatus = status;
		mETA = eta;
		mNewStatus = newStatus;
		mHash = hash;
	}

	public TorrentStatus getTorrentStatus() {
		return mTorrentStatus;
	}

	public String getETA() {
		return mETA;
	}

	public boolean getNewStatus() {
		return mNewStatus;
	}

	public String getHash() {
		return mHash;
	}

}
