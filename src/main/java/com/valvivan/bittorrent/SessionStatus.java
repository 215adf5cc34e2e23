/*
 * Plain holder for a session's upload and download rates and paused flag, set through public
 * fields.
 */
package com.valvivan.bittorrent;

public class SessionStatus {
	public int upload_rate;
	public int download_rate;
	public boolean paused;

	SessionStatus() {}
}
