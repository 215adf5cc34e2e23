package com.valvivan.bittorrent;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Status snapshot of one torrent that can be passed across a Parcel.
 */
public class TorrentStatus implements Parcelable
{
	private static final String TAG = "TorrentStatus";
	
	// Status values
	public static final int STATUS_QUEUED_FOR_CHECKING = 0;
	public static final int STATUS_CHECKING_FILES = 1;
	public static final int STATUS_DOWNLOADING_METADATA = 2;
	public static final int STATUS_DOWNLOADING = 3;
	public static final int STATUS_FINISHED = 4;
	public static final int STATUS_SEEDING = 5;
	public static final int STATUS_ALLOCATING = 6;
	public static final int STATUS_CHECKING_RESUME_DATA = 7;

	/**
	 * -1 lies outside the 0 to 7 status values above.
	 */
	public static final int STATUS_STOPPED_INTERNAL = -1;
	
	private int status;
	// download speeds
	public int downloadRate;
	public int payloadDownloadRate;
	// upload speeds
	public int uploadRate;
	public int payloadUploadRate;
	// number of connected peers
	public int numPeers;
	// number of connected seeds
	public int numSeeds;
	// total number of peers in peer list
	public int listPeers;
	// total number of seeds in peer list
	public int listSeeds;
	// progress of getting metadata or downloading actual content
	public float progress;
	// whether torrent is paused
	public boolean paused;
	// number of wanted bytes we have downloaded
	public long totalWantedDone;
	// number of bytes we have downloaded
	public long totalDone; 
	// number of bytes we ever strive to download
	public long totalWanted;
	public int totalDownload;
	public int totalUpload;
	// total number of downloaded bytes from all time
	public long allTimeDownload;
	// total number of uploaded bytes from all time
	public long allTimeUpload;
	public int totalPayloadDownload;
	public int totalPayloadUpload;
	// current tracker
	public String currentTracker = null;
	// error message
	public String error;
	
	/**
	 * Package-private; CREATOR builds instances through it.
	 */
	TorrentStatus()
	{
	}
	
	/**
	 * Fields are read in exactly the order writeToParcel writes them, and moving one shifts every
	 * field after it. Only these fields travel. The payload rates, totalDownload/Upload,
	 * totalPayload values and currentTracker arrive as 0 or null.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public TorrentStatus createFromParcel(Parcel in)
		{
			TorrentStatus ts = new TorrentStatus();
			ts.status = in.readInt();
			ts.downloadRate = in.readInt();
			ts.uploadRate = in.readInt();
			ts.numPeers = in.readInt();
			ts.numSeeds = in.readInt();
			ts.listPeers = in.readInt();
			ts.listSeeds = in.readInt();
			
			ts.progress = in.readFloat();
			
			// Any byte other than 1 reads as not paused.
			byte bytePaused = in.readByte();
			if (bytePaused == 1) {
				ts.paused = true;
			} else {
				ts.paused = false;
			}
				
			ts.error = in.readString();
			ts.totalWantedDone = in.readLong();
			ts.totalDone = in.readLong();
			ts.totalWanted = in.readLong();
			ts.allTimeDownload = in.readLong();
			ts.allTimeUpload = in.readLong();
			
			return ts;
		}
		
		public TorrentStatus[] newArray(int size)
		{
			return new TorrentStatus[size];
		}
	};

	public int getStatus() {
		return status;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeInt(status);
		parcel.writeInt(downloadRate);
		parcel.writeInt(uploadRate);
		parcel.writeInt(numPeers);
		parcel.writeInt(numSeeds);
		parcel.writeInt(listPeers);
		parcel.writeInt(listSeeds);
		
		parcel.writeFloat(progress);
		// true = 1 and parcel will return true on 1
		if (paused == true) {
			parcel.writeByte((byte)1);
		} else {
			parcel.writeByte((byte)0);
		}
			
		parcel.writeString(error);
		parcel.writeLong(totalWantedDone);
		parcel.writeLong(totalDone);
		parcel.writeLong(totalWanted);
		parcel.writeLong(allTimeDownload);
		parcel.writeLong(allTimeUpload);
	}

	/**
	 * Declared in the same order as the STATUS_ constants, so each ordinal equals the matching
	 * value; for example, SEEDING has ordinal 5.
	 */
	enum State {
		/**
		 * In the queue for checking the files
		 */
		QUEUED_FOR_CHECKING,
		/**
		 * Checking the files
		 */
		CHECKING_FILES,
		
		/**
		 * Downloading metadata
		 */
		DOWNLOADING_METADATA,
		
		/**
		 * Downloading files
		 */
		DOWNLOADING,
		
		/**
		 * Torrent finished downloading
		 */
		FINISHED,
		
		/**
		 * Uploading / seeding 
		 */
		SEEDING,
		
		/**
		 * Allocating
		 */
		ALLOCATING,
		
		/**
		 * Checking resume data
		 */
		CHECKING_RESUME_DATA,
	}
}
