// Stand-in for the device's MediaStore provider (authority "media"), which is part of the Android
// system and not of the app. It answers MediaStore.Files queries from the files that really lie
// under the external storage folder, or under the folder that the system property media.root
// names. The host registers it.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    /** Rows for the files under the storage folder; selection is "column = ?" with its argument. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri and sortOrder are ignored in this stub: every file under the root is returned,
        // in no set order, while the real provider filters by uri and sorts.
        String root = System.getProperty("media.root", Environment.getExternalStorageDirectory().getPath());
        MatrixCursor cursor = new MatrixCursor(projection);
        addRows(cursor, new File(root), projection, selection, selectionArgs);
        return cursor;
    }

    private void addRows(MatrixCursor cursor, File folder, String[] projection, String selection, String[] selectionArgs) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addRows(cursor, file, projection, selection, selectionArgs);
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put(MediaStore.Files.FileColumns.DATA, file.getAbsolutePath());
            row.put(MediaStore.Files.FileColumns.DATE_MODIFIED, file.lastModified() / 1000);
            row.put(MediaStore.Files.FileColumns.SIZE, file.length());
            row.put(MediaStore.Files.FileColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            if (selection != null) {
                // Only a selection of the form "column = ?" is read here, matched as text against
                // the first argument; the real provider takes any SQL where clause.
                String column = selection.replace("= ?", "").trim();
                if (!row.containsKey(column)) {
                    throw new IllegalArgumentException("no such column: " + column);
                }
                if (!String.valueOf(row.get(column)).equals(selectionArgs[0])) {
                    continue;
                }
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (!row.containsKey(projection[i])) {
                    throw new IllegalArgumentException("no such column: " + projection[i]);
                }
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unlike the real provider, this stub accepts no writes.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
