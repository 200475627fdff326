package com.pelnenix.bearing.client.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The file behind an image picked from the gallery.
 */
class ImageFilePath {

    private ImageFilePath() {
    }

    /**
     * The file path of uri: a file uri's own path, or for a content uri the file the content
     * provider names in its data column; null when there is none.
     */
    static String getPath(Context context, Uri uri) {
        // A file uri already names its path; schemes other than file and content have none.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        // Try-with-resources closes the cursor on every path, the early return included.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // A provider that leaves out the DATA column gives -1 here.
                return column >= 0 ? cursor.getString(column) : null;
            }
        } catch (RuntimeException e) {
            // a provider without a data column, or one that refuses the query
        }
        return null;
    }
}
