/*
 * Copies the content behind a uri into the cache folder for callers that need a plain file path,
 * naming the file by the provider's display name when it has one, else by the uri's last path
 * segment.
 */
package com.fenvidor.cordova;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageFilePath {

    /** Copies the content behind uri into the app's cache folder, under its display name, and returns that file's path. */
    public static String getDriveFilePath(Uri uri, Context context) {
        ContentResolver resolver = context.getContentResolver();
        String name = uri.getLastPathSegment();
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        // A cached file of the same name is overwritten, so two sources with one display name
        // share a path.
        File file = new File(context.getCacheDir(), name);
        try (InputStream is = resolver.openInputStream(uri); OutputStream os = new FileOutputStream(file)) {
            byte[] buf = new byte[8 * 1024];
            for (int n; (n = is.read(buf, 0, buf.length)) > 0;)
                os.write(buf, 0, n);
        } catch (Exception e) {
            // Copy errors are only printed: the path is returned anyway, and its file may be empty
            // or partial.
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }
}
