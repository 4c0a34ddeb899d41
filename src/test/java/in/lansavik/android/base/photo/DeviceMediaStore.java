/*
 * A content provider that the tests register under the media store authority. Only call does any
 * work: it returns a new bundle whose EXTRA_STREAM is a file URI for the path passed in arg.
 * query, getType and insert return null, and delete and update return 0.
 */
package in.lansavik.android.base.photo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * The device's media store for the tests: a scan of a file answers the file itself, which is
 * what Android asks it for when a camera intent names an output file.
 */
public class DeviceMediaStore extends ContentProvider {

    /**
     * method and extras are ignored; arg is read as a file path.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle scanned = new Bundle();
        scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return scanned;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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
