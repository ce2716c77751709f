/*
 * Shows media thumbnails in a grid. Each cell is bound to an item id: a bitmap already in
 * thumbCache is shown at once; otherwise the cell is cleared and a ThumbnailLoadTask loads the
 * thumbnail off the main thread, shrinks it and, below Android 10, reorients it. The holder's
 * itemId is the state the two threads share. Bind writes it, and the task checks it before
 * loading, before reading EXIF and before showing the result, so a recycled holder never shows
 * another item's bitmap.
 */
package app.media;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.pridatix.facewarp.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailViewHolder> {

    /**
     * Every adapter shares this list as its default, so getItemCount is 0 until items is replaced;
     * nothing may be added to it.
     */
    public static final List<TimestampHolder> EMPTY_ITEMS = new ArrayList<>(0);

    public ThumbnailAdapter(Context context, int mediaType, BitmapCache thumbCache) {
        this.context = context;
        this.mediaType = mediaType;
        this.thumbCache = thumbCache;
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Passing the parent with attach set to false gives the cell the parent's layout params
        // without adding it; the RecyclerView attaches it.
        return new ThumbnailViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ThumbnailViewHolder holder, int position) {
        TimestampHolder mediaItem = items.get(position);
        // A holder already bound to this id keeps its image, so binding the same position again
        // does not start a second load.
        if (holder.itemId != mediaItem.value || holder.thumbView == null) {
            holder.itemId = mediaItem.value;
            // A MediaItem (album grid) brings its own type; other items are of the adapter's type.
            holder.mediaType = mediaItem instanceof MediaItem ? ((MediaItem) mediaItem).type : mediaType;
            // The cache is keyed by item id and is filled only by finished loads.
            Bitmap cachedThumb = thumbCache.cache.get(holder.itemId);
            if (cachedThumb != null) {
                holder.thumbView.setImageBitmap(cachedThumb);
            } else {
                // Clears any picture a recycled holder still shows from its previous item while
                // the load runs.
                holder.thumbView.setImageBitmap(null);

                try {
                    // The thread pool lets several cells load at once; if it rejects the task,
                    // execute() queues it on AsyncTask's serial executor instead.
                    new ThumbnailLoadTask(holder, holder.itemId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch (RejectedExecutionException e) {
                    new ThumbnailLoadTask(holder, holder.itemId).execute();
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // An item's id is its value, the same id the holder and the cache use.
        return items.get(position).value;
    }

    /**
     * On Android 10 and up, the thumbnail is loaded at 512x384 from the volume named by
     * MediaUtils.getVolumeName(). If that throws, it is retried on the external volume. Older
     * versions use the MINI_KIND thumbnail. Returns null when nothing loads.
     */
    private static Bitmap getThumbnailById(Context context, int mediaType, long id) {
        Bitmap bitmap;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Size size = new Size(512, 384);
            // Starts null, so an IOException on the first volume leads to the retry.
            bitmap = null;
            try {
                // Type 0 selects images; any other type selects video.
                Uri uri = mediaType == 0
                        ? ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(MediaUtils.getVolumeName()), id)
                        : ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri(MediaUtils.getVolumeName()), id);
                bitmap = context.getContentResolver().loadThumbnail(uri, size, null);
            } catch (IOException e) {
                // retried on the external volume below
            }
            // Retries on the external volume whenever the first attempt threw or returned no
            // bitmap.
            if (bitmap == null) {
                try {
                    Uri uri = mediaType == 0
                            ? ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri("external"), id)
                            : ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri("external"), id);
                    bitmap = context.getContentResolver().loadThumbnail(uri, size, null);
                } catch (IOException e) {
                    Log.e("MediaUtils", "loadThumbnail (2)", e);
                }
            }
        } else if (mediaType == 0) {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
        } else {
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, null);
        }
        return bitmap;
    }

    // Returns the EXIF orientation of the media file, 0 when it cannot be read
    private static int getExifOrientationById(Context context, int mediaType, long id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Reads the file path from the _data column, so this works only below Android 10; the
            // load task checks the version before calling.
            throw new RuntimeException("Wrong Android version");
        }
        String[] projection = {"_id", "_data"};
        Cursor cursor;
        try {
            if (mediaType == 0) {
                // The id is formatted with %d from a long, so only digits go into the selection.
                cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                        String.format("(%s = %d)", "_id", id), null, null);
            } else {
                cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                        String.format("(%s = %d)", "_id", id), null, null);
            }
        } catch (SQLiteException e) {
            Log.e("MediaUtils", "getExifOrientationById", e);
            cursor = null;
        }
        int orientation = 0;
        if (cursor != null) {
            String path = null;
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex("_data"));
            }
            // Closed before the EXIF read, so the cursor is released even when that read throws.
            cursor.close();
            if (path != null) {
                try {
                    ExifInterface exif = new ExifInterface(path);
                    // A missing or unparsable tag counts as 1 (normal), while a failed read gives
                    // 0, which makes the caller skip all transforms.
                    String attribute = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                    if (attribute != null) {
                        try {
                            orientation = Integer.parseInt(attribute);
                        } catch (NumberFormatException e) {
                            orientation = 1;
                        }
                    } else {
                        orientation = 1;
                    }
                } catch (Exception e) {
                    Log.e("MediaUtils", "Cannot get EXIF orientation for " + path);
                    orientation = 0;
                }
            }
        }
        return orientation;
    }

    public static class ThumbnailViewHolder extends RecyclerView.ViewHolder {

        public ThumbnailViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.thumb);
        }

        /**
         * Written by onBindViewHolder on the main thread and read by ThumbnailLoadTask on a worker
         * thread, hence volatile; -1 marks a holder that has not been bound yet.
         */
        public volatile long itemId = -1;
        public ImageView thumbView;
        /**
         * Set at bind time and read by the task to choose between image and video thumbnails.
         */
        public int mediaType;
    }

    /**
     * An inner class, so it can use the adapter's context and thumbCache; itemId is the id the
     * holder had when the task was created.
     */
    public class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {

        public ThumbnailViewHolder holder;
        public long itemId;

        public ThumbnailLoadTask(ThumbnailViewHolder holder, long id) {
            this.holder = holder;
            this.itemId = id;
        }

        @Override
        public Bitmap doInBackground(Void... voids) {
            // Check if holder not reused
            Bitmap orientatedBitmap = null;
            // Does no work if the holder was rebound to another item before the task started.
            if (holder.itemId == itemId) {
                Bitmap thumbnail = getThumbnailById(context, holder.mediaType, itemId);
                if (thumbnail != null) {
                    // Shrink if fits grid
                    int origWidth = thumbnail.getWidth();
                    int origHeight = thumbnail.getHeight();
                    float cellSize = context.getResources().getDimension(R.dimen.gallery_grid_cell_dim);
                    // Example: a 512x384 thumbnail and a 200px cell give 200/384, about 0.52,
                    // which is below 0.7, so the thumbnail is scaled to about 267x200. A 300px
                    // cell gives about 0.78, and the full size is kept. Thumbnails smaller than
                    // the cell give a ratio above 1 and are never enlarged.
                    float shrinkRatio = cellSize / Math.min(origWidth, origHeight);
                    if (shrinkRatio < 0.7f) {
                        Matrix matrix = new Matrix();
                        matrix.postScale(shrinkRatio, shrinkRatio);
                        thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, origWidth, origHeight, matrix, false);
                    }
                    // Below Android 10 the EXIF orientation is applied here
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) && (thumbnail != null) && (holder.itemId == itemId)) {
                        int orientation = getExifOrientationById(context, holder.mediaType, itemId);
                        // 0: orientation undefined
                        if (orientation != 0) {
                            boolean invertX = false;
                            boolean invertY = false;
                            int rotation = 0;
                            // Each case sets at most one flip plus a rotation; cases 5 and 7
                            // combine a horizontal flip with 270 and 90 degrees.
                            switch (orientation) {
                                case 1: // normal
                                    break;
                                case 2: // flip horizontal
                                    invertX = true;
                                    break;
                                case 3: // rotate 180
                                    rotation = 180;
                                    break;
                                case 4: // flip vertical
                                    invertY = true;
                                    break;
                                case 5: // transpose
                                    invertX = true;
                                    rotation = 270;
                                    break;
                                case 6: // rotate 90
                                    rotation = 90;
                                    break;
                                case 7: // transverse
                                    invertX = true;
                                    rotation = 90;
                                    break;
                                case 8: // rotate 270
                                    rotation = 270;
                                    break;
                                default:
                                    Log.e("ExifUtils", "EXIF: unknown orientation " + orientation);
                                    break;
                            }
                            Matrix matrix2 = new Matrix();
                            // The flip is applied before the rotation because both are
                            // post-concatenated; with orientation 6, a 267x200 bitmap comes out
                            // 200x267.
                            if (invertX) {
                                matrix2.postScale(-1, 1);
                            } else if (invertY) {
                                matrix2.postScale(1, -1);
                            }
                            if (rotation != 0) {
                                matrix2.postRotate(rotation);
                            }
                            orientatedBitmap = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix2, true);
                        }
                    }
                    // Returns the reoriented bitmap when one was made, otherwise the shrunk or
                    // original thumbnail.
                    return orientatedBitmap != null ? orientatedBitmap : thumbnail;
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread; a bitmap for a holder that now shows another id is dropped
            // and not cached.
            if ((bitmap != null) && (holder.itemId == itemId)) {
                holder.thumbView.setImageBitmap(bitmap);
                thumbCache.cache.put(itemId, bitmap);
            }
        }

        @Override
        public void finalize() throws Throwable {
            super.finalize();
        }
    }

    /**
     * The load task uses this from worker threads as well as the main thread.
     */
    public Context context;

    /**
     * The type used for items that are not MediaItem; 0 means images.
     */
    public int mediaType = 0;

    /**
     * Read by position on the main thread; replacing the list needs a matching notify call before
     * the grid shows the change.
     */
    public List<TimestampHolder> items = EMPTY_ITEMS;

    /**
     * Shared bitmap cache keyed by item id; this class writes to it only in onPostExecute.
     */
    public BitmapCache thumbCache;
}
