package com.valnetor.webhard.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * File paths behind Uris.
 */
public class UriUtils {

    /**
     * A readable file path for the Uri: the path of a file Uri, or the _data column of a content
     * Uri whose provider has one. Null when there is none or the file can't be read, in which
     * case the caller reads the Uri through the content resolver.
     */
    public static String getRealPath(Context context, Uri uri) {
        if (uri == null) return null;

        String path = null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // No projection: providers without a _data column answer without it instead of failing.
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (column != -1 && cursor.moveToFirst()) {
                        path = cursor.getString(column);
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        if (path == null || !new File(path).canRead()) return null;
        return path;
    }
}
