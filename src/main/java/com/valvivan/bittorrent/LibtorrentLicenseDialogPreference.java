/*
 * Preference whose dialog shows the text of the raw libtorrent_license resource, read once when
 * the preference is constructed.
 */
package com.valvivan.bittorrent;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LibtorrentLicenseDialogPreference extends DialogPreference {

	public LibtorrentLicenseDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// If reading fails, the stack trace is printed and the dialog keeps whatever message it
		// had from its attributes.
		try {
			setDialogMessage(getLicenseFile(context));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends '\n' after every line, so the last line ends with one even if the file does not.
	 * Closing the reader in finally also closes the wrapped resource stream.
	 */
	private StringBuilder getLicenseFile(Context context) throws IOException {
		InputStream inputStream = context.getResources().openRawResource(R.raw.libtorrent_license);
		BufferedReader reader = new BufferedReader( new InputStreamReader(inputStream));
		StringBuilder strBuild = new StringBuilder();
 
    	try {
    		String line;
    		while ((line = reader.readLine()) != null) {
    			strBuild.append(line);
    			strBuild.append('\n');
    		}
    	}
    	finally {
    		reader.close();
    	}
    	
    	return strBuild;
	}
}
