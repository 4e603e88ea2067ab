/*
 * Publishes a file into the shared Pictures/<app name> collection through MediaStore: it inserts a
 * pending row, streams the file's bytes into it, then clears the pending flag so other apps can
 * see the image. If the copy fails the row is deleted, so callers get either the Uri of a complete
 * image or null.
 */
package com.pelvavio.splitcam;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

public class MediaStoreUtils {

    public static Uri saveToMediaStore(Context context, String filename, String srcPath) {
        boolean status = false;
        // The collection Uri is replaced below by the Uri of the inserted row.
        Uri uri = MediaStore.Images.Media.getContentUri(getVolumeName());

        ContentValues values = new ContentValues();
        String dir = String.format("%s/%s", Environment.DIRECTORY_PICTURES,
                context.getResources().getString(R.string.app_name));
        values.put(MediaStore.Images.Media.RELATIVE_PATH, dir);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        // Marks the row pending so the half-written image stays hidden until the update below sets
        // IS_PENDING back to 0.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        uri = context.getContentResolver().insert(uri, values);
        if (uri == null) {
            Log.e("MediaUtils", "ContentResolver.insert failed");
            return null;
        }
        status = copyFileToMediaStore(context, srcPath, uri);
        if (!status) {
            Log.e("MediaUtils", "copyFromFileToMediaStore failed");
            deleteFromMediaStore(context, uri);
            return null;
        }
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        context.getContentResolver().update(uri, values, null, null);
        return status ? uri : null;
    }

    static String getVolumeName() {
        // Before Android 10 the plain "external" volume name is used, since
        // VOLUME_EXTERNAL_PRIMARY does not exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)  {
            return MediaStore.VOLUME_EXTERNAL_PRIMARY;
        }
        else {
            return "external";
        }
    }

    static boolean deleteFromMediaStore(Context context, Uri uri) {
        int count = 0;
        try {
            count = context.getContentResolver().delete(uri, null, null);
        }
        catch (Exception ex) {
            Log.e("MediaUtils", "deleteByUri failed", ex);
        }
        // True only if at least one row was removed; errors are logged and give false.
        return (count > 0);
    }

    static boolean copyFileToMediaStore(Context context, String srcPath, Uri mediaUri) {
        OutputStream destStream;
        try {
            destStream = context.getContentResolver().openOutputStream(mediaUri);
        }
        catch (FileNotFoundException ex) {
            Log.e("MediaUtils", "copyFileToMediaStore", ex);
            return false;
        }
        File srcFile = new File(srcPath);
        boolean status = FileUtils.copyFileToStream(context, srcFile, destStream);
        FileUtils.closeQuietly(destStream);
        return status;
    }
}
