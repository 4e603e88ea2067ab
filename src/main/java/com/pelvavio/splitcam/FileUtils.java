/*
 * Static file helpers: private and public picture paths, a main-thread check, and byte copying
 * between files and streams through a 1 MiB buffer. The copy helpers report failure by logging and
 * returning false rather than throwing, and each one closes only the streams it opened itself.
 */
package com.pelvavio.splitcam;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    static String getPreviewPath(Context context) {
        // The preview image lives in the private work directory, as <work dir>/preview.jpg.
        return String.format("%s/%s", getWorkDir(context), "preview.jpg");
    }

    static String getPicturesDirectory(Context context, boolean makeDir) {
        Resources res = context.getResources();
        File rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String result = String.format("%s/%s", rootDir.getAbsolutePath(), res.getString(R.string.app_name));
        // The path is returned whether mkdirs succeeded, failed or found the directory already
        // there.
        if (makeDir) {
            new File(result).mkdirs();
        }
        return result;
    }

    /**
     * Throws a RuntimeException when called from any thread other than the main looper's.
     */
    static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Wrong thread");
        }
    }

    static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final Exception ex) {
                Log.e("Util", "close", ex);
            }
        }
    }

    /**
     * The destination stream stays open for the caller to close; only the input opened here is
     * closed, and this also runs when opening it fails.
     */
    static boolean copyFileToStream(Context context, File srcFile, OutputStream destStream) {
        boolean status = false;
        InputStream inStream = null;
        try {
            inStream = new FileInputStream(srcFile);
            status = copyStream(inStream, destStream);
        } catch (Exception ex) {
            Log.e("Util", "streamFromFile", ex);
        }
        FileUtils.closeQuietly(inStream);
        return status;
    }

    static boolean copyStream(InputStream source, OutputStream dest) {
        try {
            byte[] buffer = new byte[1024 * 1024];
            while (true) {
                // read returns -1 only at end of stream, so a zero-length read loops again;
                // reaching the end counts as success.
                int count = source.read(buffer);
                if (count == -1) {
                    return true;
                }
                dest.write(buffer, 0, count);
            }
        } catch (Exception ex) {
            Log.e("Util", "copyStream", ex);
            return false;
        }
    }

    /**
     * Creates or truncates dest and copies src into it; if the copy fails partway, the partly
     * written dest is left behind.
     */
    public static boolean copyFile(String src, String dest) {
        boolean status = false;
        File srcFile = new File(src);
        File destFile = new File(dest);
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(destFile);
            byte[] buff = new byte[1024 * 1024];
            while (true) {
                int count = fis.read(buff);
                if (count <= 0) {
                    break;
                }
                fos.write(buff, 0, count);
            }
            status = true;
        } catch (Exception ex) {
            Log.e("Util", "copyFile", ex);
        }
        closeQuietly(fis);
        closeQuietly(fos);
        return status;
    }

    static String getWorkDir(Context context) {
        // getDir creates the directory if needed, inside the app's private data area.
        File workDir = context.getDir("work", Context.MODE_PRIVATE);
        return workDir.getAbsolutePath();
    }
}
