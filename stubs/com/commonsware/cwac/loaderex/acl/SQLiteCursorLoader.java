/*
 * A small stand-in written for this app for the outside library CWAC LoaderEx
 * (com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader), support-v4 loader flavour: only what
 * the app calls.
 */
package com.commonsware.cwac.loaderex.acl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Runs a raw query with its bind args on a background thread and delivers the cursor. A replaced
 * cursor is closed; a reset closes the current one.
 */
public class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {

	private final SQLiteOpenHelper mHelper;
	private final String mRawQuery;
	private final String[] mArgs;
	private Cursor mCursor;

	public SQLiteCursorLoader(Context context, SQLiteOpenHelper helper, String rawQuery, String[] args) {
		super(context);
		mHelper = helper;
		mRawQuery = rawQuery;
		mArgs = args;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = mHelper.getReadableDatabase().rawQuery(mRawQuery, mArgs);
		// fills the cursor window here rather than on the main thread
		cursor.getCount();
		return cursor;
	}

	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			if (cursor != null)
				cursor.close();
			return;
		}
		Cursor old = mCursor;
		mCursor = cursor;
		if (isStarted())
			super.deliverResult(cursor);
		if (old != null && old != cursor && !old.isClosed())
			old.close();
	}

	@Override
	protected void onStartLoading() {
		if (mCursor != null)
			deliverResult(mCursor);
		if (takeContentChanged() || mCursor == null)
			forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed())
			cursor.close();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (mCursor != null && !mCursor.isClosed())
			mCursor.close();
		mCursor = null;
	}
}
