/*
 * Handles the download manager's completion broadcast by looking up the finished download by its
 * id. On success it opens AddTorrentActivity with the local file path. On any other outcome it
 * logs the status and reason and shows a short toast.
 */
package com.valvivan.bittorrent;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

public class TorrentFileDownloadReceiver extends BroadcastReceiver {
    private static final String TAG = "TorrentFileDownloadReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            long downloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            DownloadManager mDManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor c = mDManager.query(query);
            String path = null;
            // Both stay -1 when the cursor has no row, and that case falls into the failure
            // branch.
            int status = -1, reason = -1;
            if (c.moveToFirst()) {
                path = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
            }
            // Closed before branching, because only the three values just read are needed
            // afterwards.
            c.close();
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                // A successful download with no local filename starts nothing and shows no toast.
                if (path!=null) {

                    Intent i = new Intent(context, AddTorrentActivity.class);
                    Bundle args = new Bundle();
                    args.putString("path", path);
                    i.putExtras(args);
                    // NEW_TASK is required to start an activity from a receiver's non-activity
                    // context. NO_HISTORY keeps the add screen off the back stack.
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);

                }
            } else {
                Util.debug(TAG, "Failed status:" + status);
                Util.debug(TAG, "Failed reason:" + reason);
                Toast.makeText(context,R.string.add_toast_cant_download, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }
}
