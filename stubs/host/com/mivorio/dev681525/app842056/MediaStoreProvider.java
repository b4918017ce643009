package com.mivorio.dev681525.app842056;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's media provider (not part of the app), which Robolectric lacks: keeps
 * the rows inserted under content://media/... in memory, answers a row's MIME type (which
 * RingtoneManager checks before it sets a default) and deletes rows by "_data=?". Tests register
 * it with Robolectric.setupContentProvider(MediaStoreProvider.class, AUTHORITIES).
 */
public class MediaStoreProvider extends ContentProvider {
    /** "media", and the same with the user id RingtoneManager puts in front of it. */
    public static final String AUTHORITIES = "media;0@media";

    public final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row != null ? row.getAsString("mime_type") : null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Long> gone = new ArrayList<>();
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            if ("_data=?".equals(selection) && selectionArgs[0].equals(row.getValue().getAsString("_data"))) {
                gone.add(row.getKey());
            }
        }
        rows.keySet().removeAll(gone);
        return gone.size();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return new MatrixCursor(projection != null ? projection : new String[0]);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
