/*
 * Callback through which a fragment adjusts its options menu on request.
 */
package com.valvivan.bittorrent;

public interface AddTorrentMenuChange {
	public void menuChange();
}
