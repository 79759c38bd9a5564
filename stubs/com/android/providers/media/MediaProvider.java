// Stand-in for the device's media store (authority "media"), which a phone's system provides and
// Robolectric does not. Tests and the start register it with Robolectric.setupContentProvider.
// Each query lists the image files under external storage into an in-memory SQLite table and
// answers it with SQL; a file keeps its _id from one query to the next.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class MediaProvider extends ContentProvider {

    private final Map<String, Long> ids = new HashMap<>();
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " _size INTEGER, datetaken INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        db.delete("images", null, null);
        scan(Environment.getExternalStorageDirectory());
        String id = uri.getLastPathSegment();
        if (TextUtils.isDigitsOnly(id)) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {id});
        }
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
            } else if (file.getName().matches("(?i).+\\.(jpe?g|png|gif|webp|bmp)")) {
                ContentValues row = new ContentValues();
                row.put("_id", ids.computeIfAbsent(file.getPath(), path -> ids.size() + 1L));
                row.put("_data", file.getPath());
                row.put("_display_name", file.getName());
                row.put("_size", file.length());
                row.put("datetaken", file.lastModified());
                db.insert("images", null, row);
            }
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor row = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!row.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    /**
     * This stub ignores values and returns null, whereas the platform's media provider stores the
     * row and returns its content Uri.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Delete here never removes anything and reports 0 rows, unlike the real provider, which
     * deletes matching media rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
