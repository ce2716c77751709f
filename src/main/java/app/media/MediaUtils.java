package app.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers of the app: media store and files.
 */
public final class MediaUtils {
    private static final String TAG = "MediaUtils";

    /**
     * Stores the file at path in the media store as a new image (mediaType 0) or video, under the
     * app's album in Pictures or Movies. Returns its uri, or null when it could not be stored.
     */
    public static Uri insertMedia(Context ctx, int mediaType, String path, String name) {
        ContentResolver resolver = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        Uri collection;
        if (mediaType == 0) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            collection = MediaStore.Images.Media.getContentUri(getVolumeName());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/"
                    + ctx.getString(com.pridatix.facewarp.R.string.album_pictures));
        } else {
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            collection = MediaStore.Video.Media.getContentUri(getVolumeName());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/"
                    + ctx.getString(com.pridatix.facewarp.R.string.album_movies));
        }
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(collection, values);
        if (uri == null) return null;
        boolean copied = false;
        try (OutputStream out = resolver.openOutputStream(uri);
             InputStream in = new FileInputStream(path)) {
            copied = copy(in, out);
        } catch (IOException e) {
            Log.e(TAG, "insertMedia", e);
        }
        if (!copied) {
            resolver.delete(uri, null, null);
            return null;
        }
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return uri;
    }

    /**
     * Path of name in the app's album inside the public folder envDir; the album folder is made
     * when mkdirs is true.
     */
    public static String getAlbumPath(Context ctx, String envDir, int albumResId, String name, boolean mkdirs) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(envDir), ctx.getString(albumResId));
        if (mkdirs) dir.mkdirs();
        return new File(dir, name).getAbsolutePath();
    }

    /** Copies the file src to dst. */
    public static boolean copyFile(String src, String dst) {
        try (InputStream in = new FileInputStream(src)) {
            return copyToFile(in, new File(dst));
        } catch (IOException e) {
            Log.e(TAG, "copyFile", e);
            return false;
        }
    }

    /** Deletes the media store item. */
    public static void deleteMedia(Context ctx, Uri uri) {
        ctx.getContentResolver().delete(uri, null, null);
    }

    /** The media store volume of the app's items. */
    public static String getVolumeName() {
        return MediaStore.VOLUME_EXTERNAL_PRIMARY;
    }

    /** Copies the stream into file; the stream stays open. */
    public static boolean copyToFile(InputStream in, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            return copy(in, out);
        } catch (IOException e) {
            Log.e(TAG, "copyToFile", e);
            return false;
        }
    }

    private static boolean copy(InputStream in, OutputStream out) throws IOException {
        if (in == null || out == null) return false;
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return true;
    }

    /** Closes quietly. */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException e) {
            Log.e(TAG, "closeQuietly", e);
        }
    }

    /** Path of a temporary media file of the app. */
    public static String getTempMediaPath(Context ctx, String name) {
        return new File(ctx.getCacheDir(), name).getAbsolutePath();
    }

    /** Bitrate for a video of the given size and frame rate: 0.25 bit per pixel and frame. */
    public static int getBitrate(String mime, int width, int height, float fps) {
        return Math.round(width * height * fps * 0.25f);
    }

    /** Checks that the caller runs on the main thread. */
    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread");
        }
    }
}
