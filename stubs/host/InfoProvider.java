/*
 * Keeps the white-list table as an in-memory list: insert appends a pkname, query returns every
 * row with ids from 1, and delete without a selection clears them all.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the info provider of com.teltario.uts.info.provider, another app's on the device:
 * its whitelist table, one pkname a row, held in memory.
 */
public class InfoProvider extends ContentProvider {
    private final List<String> whiteList = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "pkname"});
        for (int row = 0; row < whiteList.size(); row++) {
            cursor.addRow(new Object[] {row + 1, whiteList.get(row)});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        whiteList.add(values.getAsString("pkname"));
        return Uri.withAppendedPath(uri, String.valueOf(whiteList.size()));
    }

    /** Deletes every row; the callers give no selection. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (selection != null) {
            throw new UnsupportedOperationException("selection");
        }
        int rows = whiteList.size();
        whiteList.clear();
        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update");
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/whitelist";
    }
}
