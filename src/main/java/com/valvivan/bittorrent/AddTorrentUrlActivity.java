/*
 * Passes a torrent link from the incoming intent to the system DownloadManager, with the
 * notification hidden and the download kept out of the Downloads UI, then closes at once without
 * showing anything.
 */
package com.valvivan.bittorrent;

import android.app.Activity;
import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

public class AddTorrentUrlActivity extends Activity {

	private static final String TAG = "AddTorrentUrlActivity";
	String mHash;
	Uri linkURI;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        String mLink = getIntent().getDataString();
        Util.debug(TAG, "mLink" + mLink);
        
        linkURI = getIntent().getData();
        // For that host with a ?title= query, everything from the first '?' on is cut off, and the
        // shortened string replaces the intent's URI for the request.
        if(mLink.contains("torcache.net") && (mLink.contains("?title="))){
        	Util.debug(TAG, "kickass torrent");
        	mLink = mLink.substring(0, mLink.indexOf("?"));
        	Util.debug(TAG, "mLink altered: " + mLink);
        	linkURI = Uri.parse(mLink);
        }
        
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        
        DownloadManager.Request request = new DownloadManager.Request(linkURI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setVisibleInDownloadsUi(false);

        dm.enqueue(request);
        // The activity finishes right after enqueueing, while the download itself is carried out
        // by the system service.
        finish();

        Util.debug(TAG, "linkURI" + linkURI);
    }
}
