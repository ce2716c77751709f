package app.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Media store reads of the album grid: the list of images and videos, and a private copy of one.
 */
public class MediaStoreHelper {
    private static final String TAG = "MediaStoreHelper";

    /**
     * The media store's images and videos, newest first. Returns null when the query fails.
     */
    public static List<MediaItem> loadMedia(Context context) {
        String[] cols = { MediaStore.MediaColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE };
        String sel = String.format("(%s = ? OR %s = ?)",
            MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE);
        String[] selArgs = { Integer.toString(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
            Integer.toString(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) };
        String sort = String.format("%s DESC", MediaStore.MediaColumns.DATE_MODIFIED);
        Cursor cursor;
        try {
            cursor = context.getContentResolver()
                .query(MediaStore.Files.getContentUri(MediaUtils.getVolumeName()), cols, sel, selArgs, sort);
        } catch (RuntimeException e) {
            Log.e(TAG, "loadMedia", e);
            return null;
        }
        if (cursor == null)
            return null;
        List<MediaItem> items = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            MediaItem item = new MediaItem();
            item.value = cursor.getLong(0);
            item.type = cursor.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ? 0 : 1;
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /** Copies the item at uri into the file path. */
    public static void copyToFile(Context context, Uri uri, String path) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            MediaUtils.copyToFile(in, new File(path));
        } catch (Exception e) {
            Log.e(TAG, "copyToFile", e);
        }
    }
}
