/*
 * Request to the picker fragment to show the given folder path.
 */
package com.valvivan.bittorrent.filemanager;

public interface FolderPickerBackKeyListener {
	public void onBackKeyPressed(String newFolder);
}
