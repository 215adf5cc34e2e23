/*
 * Callback through which the host activity passes the parent folder for a picker to open.
 */
package com.valvivan.bittorrent.filemanager;

public interface FilePickerBackKeyListener {
	public void onBackKeyPressed(String backFolder);
}
