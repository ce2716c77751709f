package c.b.b.b.e.a;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;

/**
 * Static helpers of the app: media store, files, player and logging.
 */
public final class ri {
    private static final String TAG = "ri";

    /**
     * Stores the file at path in the media store as a new image (mediaType 0) or video, under the
     * app's album in Pictures or Movies. Returns its uri, or null when it could not be stored.
     */
    public static Uri h0(Context ctx, int mediaType, String path, String name) {
        ContentResolver resolver = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        Uri collection;
        if (mediaType == 0) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            collection = MediaStore.Images.Media.getContentUri(L());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/"
                    + ctx.getString(com.pridatix.facewarp.R.string.album_pictures));
        } else {
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            collection = MediaStore.Video.Media.getContentUri(L());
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
            Log.e(TAG, "h0", e);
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
    public static String a0(Context ctx, String envDir, int albumResId, String name, boolean mkdirs) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(envDir), ctx.getString(albumResId));
        if (mkdirs) dir.mkdirs();
        return new File(dir, name).getAbsolutePath();
    }

    /** Copies the file src to dst. */
    public static boolean A(String src, String dst) {
        try (InputStream in = new FileInputStream(src)) {
            return k0(in, new File(dst));
        } catch (IOException e) {
            Log.e(TAG, "A", e);
            return false;
        }
    }

    /** Deletes the media store item. */
    public static void E(Context ctx, Uri uri) {
        ctx.getContentResolver().delete(uri, null, null);
    }

    /** The media store volume of the app's items. */
    public static String L() {
        return MediaStore.VOLUME_EXTERNAL_PRIMARY;
    }

    /** Copies the stream into file; the stream stays open. */
    public static boolean k0(InputStream in, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            return copy(in, out);
        } catch (IOException e) {
            Log.e(TAG, "k0", e);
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
    public static void z(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException e) {
            Log.e(TAG, "z", e);
        }
    }

    /** Path of a temporary media file of the app. */
    public static String d0(Context ctx, String name) {
        return new File(ctx.getCacheDir(), name).getAbsolutePath();
    }

    /** Bitrate for a video of the given size and frame rate: 0.25 bit per pixel and frame. */
    public static int i(String mime, int width, int height, float fps) {
        return Math.round(width * height * fps * 0.25f);
    }

    /** The video player. */
    public static ExoPlayer b0(Context ctx) {
        return new ExoPlayer.Builder(ctx).build();
    }

    /** Checks that the caller runs on the main thread. */
    public static void b() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread");
        }
    }

    /** Kotlin's thread(start, isDaemon, contextClassLoader, name, priority, block); mask 31 takes every default. */
    public static Thread l0(boolean start, boolean isDaemon, ClassLoader loader, String name, int priority,
                            Function0<Unit> block, int mask) {
        if ((mask & 1) != 0) start = true;
        if ((mask & 8) != 0) name = null;
        if ((mask & 16) != 0) priority = -1;
        return ThreadsKt.thread(start, isDaemon, loader, name, priority, block);
    }

    /** Sets the enabled state of a component, keeping the app running. */
    public static void S(PackageManager pm, ComponentName component, int state) {
        pm.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
    }

    /** Ads logging. */
    public static void z2(String msg, Throwable t) {
        Log.w("Ads", msg, t);
    }

    public static void m2(String msg, Throwable t) {
        Log.e("Ads", msg, t);
    }

    public static void s2(String msg, Throwable t) {
        Log.e("Ads", msg, t);
    }
}
