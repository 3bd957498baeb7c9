package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's MediaStore, which Robolectric lacks: an in-memory table of the rows apps insert,
 * each with its own id under the table's uri. Delete matches "_data=?" selections.
 */
public class PhoneMediaStore extends ContentProvider {
    private final List<Uri> uris = new ArrayList<>();
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri table, ContentValues values) {
        // Ids count rows across all tables, since the table uri is only used as a prefix. For
        // example, a first insert into the ringtone table gets id 1, and a following insert into
        // the notification table gets id 2.
        Uri uri = ContentUris.withAppendedId(table, rows.size() + 1);
        uris.add(uri);
        rows.add(new ContentValues(values));
        return uri;
    }

    private ContentValues row(Uri uri) {
        int index = uris.indexOf(uri);
        return index >= 0 ? rows.get(index) : null;
    }

    @Override
    public int delete(Uri table, String selection, String[] selectionArgs) {
        int deleted = 0;
        // Only selectionArgs[0] is compared with each row's DATA value; the selection text itself
        // is ignored. A blanked row stays in place, so a later query on its uri still returns one
        // row, with every column null.
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (selectionArgs != null && selectionArgs[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
                rows.set(i, new ContentValues());
                deleted++;
            }
        }
        return deleted;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = row(uri);
        return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentValues row = row(uri);
        // The cursor has the caller's projection as its columns. It gets exactly one row when the
        // uri was inserted here, and none otherwise.
        MatrixCursor cursor = new MatrixCursor(projection);
        if (row != null) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
