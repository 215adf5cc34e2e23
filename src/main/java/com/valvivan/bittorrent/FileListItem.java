/*
 * Holds one torrent file for list display: its name, priority byte, size, index in the torrent and
 * progress; items sort by name.
 */
package com.valvivan.bittorrent;

public class FileListItem implements Comparable<FileListItem> {

        private String mName;
        private byte mPriority;
        private long mSize;
        private int mIndex;
        private long mProgress;

        FileListItem(String name, byte priority, long size) {
        	mName = name;
        	mPriority = priority;
        	mSize = size;
        }

        /**
         * This form marks the file as selected with priority 1.
         */
        FileListItem(String name, long size, int index, long progress) {
        	mName = name;
        	mPriority = 1;
        	mSize = size;
        	mIndex = index;
        	mProgress = progress;
        }

        FileListItem(String name, byte priority, long size, int index) {
        	mName = name;
        	mPriority = priority;
        	mSize = size;
        	mIndex = index;
        }

        public String getName() { return mName; }
        public byte getPriority() { return mPriority; }
        public long getSize() { return mSize; }
        public int getIndex() { return mIndex; }
        /**
         * True maps to 1 and false to 0, so any other priority byte passed to a constructor is
         * overwritten here.
         */
        public void setPriority(boolean priority) {
        	if(priority)
        		mPriority = 1;
        	else
        		mPriority = 0;
		}

		/**
		 * Uses case-sensitive String ordering, so "Zeta" sorts before "alpha".
		 */
		@Override
		public int compareTo(FileListItem another) {
	        return mName.compareTo(another.mName);
		}
}
