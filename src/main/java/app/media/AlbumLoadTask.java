package app.media;

import android.database.Cursor;
import android.provider.MediaStore;

import com.pridatix.camera.AlbumsActivity;

import java.util.Collections;

public final class AlbumLoadTask implements Runnable {
public final AlbumsActivity activity;

public AlbumLoadTask(AlbumsActivity activity) {
    this.activity = activity;
}

/**
 * Rebuilds the album cache: keys are bucket ids sorted by AlbumNameComparator, with null at index
 * 0 as the all-albums slot.
 */
@Override
public final void run() {
    // Cleared first so that a second run does not add to old counts.
    MediaCache cache = activity.state;
    cache.currentKey = null;
    cache.version = 0;
    cache.keys.clear();
    cache.entries.clear();

    Cursor c;
    // mediaType 0 means images and any other value means videos. Rows are kept by file extension
    // of the DATA path.
    if (activity.mediaType == 0) {
        String[] projection = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
        String selection = String.format("(%s LIKE ? OR %s LIKE ?)", MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATA);
        String[] sartgs = new String[] { "%.jpg", "%.png" };
        c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, sartgs, null);
    } else {
        String[] projection = new String[] { MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME };
        String selection = String.format("(%s LIKE ? OR %s LIKE ?)", MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATA);
        String[] sartgs = new String[] { "%.mp4", "%.mov" };
        c = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, sartgs, null);
    }

    if (c != null) {
        while (c.moveToNext()) {
            // The Images column names are used for video rows too, since both MediaStore constants
            // name the same columns.
            String bk = c.getString(c.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
            String bt = c.getString(c.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
            // Rows lacking a bucket id or name are not counted.
            if (bk != null && bt != null) {
                MediaCache.CacheEntry entry = cache.entries.get(bk);
                if (entry == null) {
                    entry = new MediaCache.CacheEntry(bt, 1);
                    cache.entries.put(bk, entry);
                    cache.keys.add(bk);
                } else {
                    // position counts the items in the bucket, and version counts all counted
                    // rows.
                    entry.position += 1;
                }
                cache.version += 1;
            }
        }
        Collections.sort(cache.keys, new AlbumNameComparator(cache));
        // Keys get the null head only when the query returned a cursor.
        cache.keys.add(0, null);
        c.close();
    }
    // Posted even when the query returned null, so the activity always gets it.
    activity.handler2.post(new AlbumsHideTask(this.activity));
}
}
