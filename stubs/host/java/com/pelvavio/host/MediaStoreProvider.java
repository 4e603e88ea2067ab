// Stand-in for the platform's MediaStore provider (authority "media"), which Robolectric does not
// have: rows are kept in memory and each row's file under the cache folder. A test registers it
// with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package com.pelvavio.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    final Map<Long, ContentValues> rows = new HashMap<Long, ContentValues>();
    long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    File file(long id) {
        File dir = new File(getContext().getCacheDir(), "media");
        dir.mkdirs();
        return new File(dir, Long.toString(id));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null)
            return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        file(id).delete();
        return rows.remove(id) != null ? 1 : 0;
    }

    /** One row per item with its _id and its columns; a uri with an id gives that row alone. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This stub ignores the projection, selection, selectionArgs and sortOrder and returns
        // every stored column of every row, or of the one id; the platform's MediaStore applies
        // them.
        List<Long> ids = new ArrayList<Long>(rows.keySet());
        if (uri.getLastPathSegment().matches("\\d+"))
            ids.retainAll(java.util.Collections.singleton(ContentUris.parseId(uri)));
        List<String> columns = new ArrayList<String>();
        columns.add("_id");
        for (long id : ids)
            for (String key : rows.get(id).keySet())
                if (!columns.contains(key))
                    columns.add(key);
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (long id : ids) {
            MatrixCursor.RowBuilder row = cursor.newRow().add("_id", id);
            for (String key : rows.get(id).keySet())
                row.add(key, rows.get(id).get(key));
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (!rows.containsKey(id))
            throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Fixed for every uri in this stub; the platform answers with the item's own MIME type.
        return "image/jpeg";
    }
}
