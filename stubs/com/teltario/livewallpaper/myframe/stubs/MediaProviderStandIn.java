/*
 * Stand-in for the media provider, which is not rebuilt here. A ContentProvider for the authority
 * "media" that keeps images (_id, _data, bucket_id, bucket_display_name) in its own SQLite table,
 * answers MediaStore image queries with their selection and arguments and single-image URIs
 * (.../images/media/ID), and notifies observers on insert, as the media scanner does when a photo
 * arrives. Like the media provider, it derives the bucket of an image from its folder.
 */
package com.teltario.livewallpaper.myframe.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class MediaProviderStandIn extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT,"
                + " bucket_id TEXT, bucket_display_name TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (uri.getPathSegments().size() > 3) {
            selection = "_id=?";
            selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
        }
        return mDb.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File folder = new File(values.getAsString(MediaStore.Images.Media.DATA)).getParentFile();
        values.put(MediaStore.Images.Media.BUCKET_ID,
                String.valueOf(folder.getPath().toLowerCase().hashCode()));
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder.getName());
        Uri image = ContentUris.withAppendedId(uri, mDb.insert("images", null, values));
        getContext().getContentResolver().notifyChange(image, null);
        return image;
    }

    @Override
    public String getType(Uri uri) {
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
