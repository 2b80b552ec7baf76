/*
 * Serves a one-row, one-column cursor holding Util.getSummary for this context to any query,
 * whatever its URI, projection or selection. Each cursor is registered for change notices on
 * CONTENT_URI, so a refreshData call makes observers query again and read a fresh summary. Writes
 * and type lookups do nothing: insert and getType return null, and delete and update return 0.
 */
package com.motorola.motosound;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.motorola.motosound.external.Util;

/**
 * Answers Settings with the one-line summary of the audio service's state.
 */
public class MatrixSummaryProvider extends ContentProvider {
    public static final String AUTHORITY = "com.motorola.motosound.matrixsummary";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final String COLUMN_SUMMARY = "summary";

    /** Tells the provider's observers that the summary changed. */
    public static void refreshData(Context context) {
        context.getContentResolver().notifyChange(CONTENT_URI, null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {COLUMN_SUMMARY});
        cursor.addRow(new Object[] {Util.getSummary(getContext())});
        // Without this registration, the notifyChange in refreshData would not reach holders of
        // the cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
