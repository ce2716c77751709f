/*
 * Rebuilds the activity's shared MediaCache of albums from MediaStore and then posts
 * AlbumsHideTask to the activity's albumHandler. One query returns either images whose path ends
 * in .jpg or .png, or videos ending in .mp4 or .mov. Rows are counted per bucket ID, the bucket
 * keys are sorted with AlbumNameComparator, and a null key is put first. The cache is emptied
 * before the query, so each run starts from nothing and drops any earlier selection.
 */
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

@Override
public final void run() {
    MediaCache cache = activity.state;
    cache.currentKey = null;
    cache.totalCount = 0;
    cache.keys.clear();
    cache.entries.clear();

    Cursor cursor;
    // A mediaType of 0 selects images; any other value selects videos.
    if (activity.mediaType == 0) {
        String[] projection = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
        String selection = String.format("(%s LIKE ? OR %s LIKE ?)", MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATA);
        String[] selectionArgs = new String[] { "%.jpg", "%.png" };
        cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
    } else {
        String[] projection = new String[] { MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME };
        String selection = String.format("(%s LIKE ? OR %s LIKE ?)", MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATA);
        String[] selectionArgs = new String[] { "%.mp4", "%.mov" };
        cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
    }

    if (cursor != null) {
        while (cursor.moveToNext()) {
            // The image column constants are used for both queries; they name the same bucket
            // columns as the video constants in the video projection.
            String bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
            String bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
            // Rows missing a bucket ID or a bucket name are skipped and do not add to totalCount.
            if (bucketId != null && bucketName != null) {
                // The first row of a bucket creates its entry with count 1 and appends the key;
                // later rows only add to the count. For example, three rows in bucket A and one in
                // B give keys [A, B], counts 3 and 1, and totalCount 4.
                MediaCache.CacheEntry entry = cache.entries.get(bucketId);
                if (entry == null) {
                    entry = new MediaCache.CacheEntry(bucketName, 1);
                    cache.entries.put(bucketId, entry);
                    cache.keys.add(bucketId);
                } else {
                    entry.count += 1;
                }
                cache.totalCount += 1;
            }
        }
        // Sorting happens before the null key is inserted, so the comparator never receives null.
        Collections.sort(cache.keys, new AlbumNameComparator(cache));
        // The null key at index 0 stands for all albums; AlbumSelectTask turns position 0 back
        // into a null currentKey. For example, [A, B] becomes [null, A, B].
        cache.keys.add(0, null);
        cursor.close();
    }
    // Posted even when the query returned no cursor, in which case keys stays empty and has no
    // leading null.
    activity.albumHandler.post(new AlbumsHideTask(this.activity));
}
}
