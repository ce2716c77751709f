/*
 * Shows the device's media as a grid of thumbnails and opens a tapped item in the viewer after
 * copying it to a private file. While the screen is in the foreground, the list reloads every 30
 * seconds. LoadAlbumTask does each load; its result sets the adapter items and the status message,
 * then schedules the next load. onPause cancels the pending reload and onResume starts a fresh
 * load, so the cycle runs only between those two calls. A tap builds the item's content URI and
 * hands the copy to MediaSaver on its own thread; when the copy is done, the viewer is opened
 * through openViewer.
 */
package com.pridatix.camera;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.BaseActivity;
import app.media.BitmapCache;
import app.media.GalleryTouchListener;
import app.media.MediaItem;
import app.media.MediaStoreHelper;
import app.media.MediaUtils;
import app.media.SpacingDecoration;
import app.media.ThumbnailAdapter;
import app.media.TimestampHolder;

import com.pridatix.facewarp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AlbumActivity extends BaseActivity {

    /**
     * Fetches the media list off the main thread; onPostExecute runs on the main thread, so it can
     * touch the adapter and views directly.
     */
    private class LoadAlbumTask extends AsyncTask<Void, Void, List<MediaItem>> {
        @Override
        protected List<MediaItem> doInBackground(Void... params) {
            return MediaStoreHelper.loadMedia(AlbumActivity.this);
        }

        @Override
        protected void onPostExecute(List<MediaItem> mediaItems) {
            int status = STATUS_OK;
            // A null list means loading failed and an empty list means there is no media; both
            // clear the grid and show a message instead.
            if (mediaItems == null) {
                status = STATUS_ERROR;
            } else if (mediaItems.size() == 0) {
                status = STATUS_EMPTY;
            }
            if (status == STATUS_OK) {
                adapter.items = new ArrayList<TimestampHolder>(mediaItems);
                // Saved scroll state is applied only once items exist, and only on the first load
                // after recreation, because savedGridState is cleared below.
                if (savedGridState != null)
                    recyclerView.getLayoutManager().onRestoreInstanceState(savedGridState);
            } else {
                adapter.items = ThumbnailAdapter.EMPTY_ITEMS;
            }
            adapter.notifyDataSetChanged();
            showStatus(status);
            // A load that finishes after onPause does not schedule another, so the reload chain
            // stops in the background.
            if (!paused)
                scheduleReload();
            savedGridState = null;
        }
    }

    final static int STATUS_OK = 0;
    final static int STATUS_EMPTY = 1;
    final static int STATUS_ERROR = 2;

    Handler handler;

    Parcelable savedGridState;
    boolean opening;

    boolean paused;

    ThumbnailAdapter adapter;
    BitmapCache thumbCache;
    ScheduledExecutorService reloadExecutor;
    RecyclerView recyclerView;

    /**
     * ViewActivity.onCreate reads the keys "uri" and "privatePath"; the viewer tells image from
     * video by the ".jpg" suffix that MediaSaver gives the path.
     */
    void openViewer(Uri uri, String privatePath) {
        Intent intent = new Intent(this, ViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("uri", uri.toString());
        bundle.putString("privatePath", privatePath);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Any type other than 0 (image) is treated as video. Always returns true, and the
     * caller stores that in opening.
     */
    boolean saveMediaAsync(final long id, int type) {
        final boolean isImage = type == 0;
        final String volumeName = MediaUtils.getVolumeName();
        final Uri uri = ContentUris.withAppendedId(isImage ?
            MediaStore.Images.Media.getContentUri(volumeName) :
            MediaStore.Video.Media.getContentUri(volumeName), id);

        new Thread(new MediaSaver(this, isImage, uri)).start();
        return true;
    }

    void refreshAlbum() {
        // Drops any pending timed reload first; the new load schedules the next one when it
        // finishes.
        cancelReload();
        new LoadAlbumTask().execute();
    }

    void showStatus(int status) {
        TextView message = findViewById(R.id.message);
        switch (status) {
            // Covers STATUS_OK and any unknown value: the message is emptied and hidden.
            default:
                message.setVisibility(View.GONE);
                message.setText("");
                break;
            case STATUS_EMPTY:
                // The empty-album text is a format string filled in with the app's name.
                message.setText(String.format(getResources().getString(R.string.msg_album_empty_fmt),
                    getResources().getString(R.string.app_name)));
                message.setVisibility(View.VISIBLE);
                break;
            case STATUS_ERROR:
                message.setText(getResources().getString(R.string.msg_album_error));
                message.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        handler = new Handler();

        recyclerView = findViewById(R.id.grid);
        recyclerView.addOnItemTouchListener(new GalleryTouchListener(this, new GalleryTouchListener.OnItemTapListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // Returns null for a position that is not currently laid out, and the tap is then
                // ignored.
                ThumbnailAdapter.ThumbnailViewHolder holder = (ThumbnailAdapter.ThumbnailViewHolder)
                    recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    // opening blocks further taps until onResume clears it, so one tap opens one
                    // viewer.
                    if (!opening) {
                        opening = true;
                        holder.thumbView.setSelected(true);
                        opening = saveMediaAsync(holder.itemId, holder.mediaType);
                        logButtonClick("grid");
                    }
                }
            }
        }));

        // Sizes come from the shorter screen side, so the column count is the same in either
        // orientation. Example: 1080x1920 gives 1080*90/100/270 = 3 columns and spacing
        // (1080-810)/4/2 = 33 pixels, used for padding and decoration.
        int dw = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        int dh = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        int div = 90;
        int cellSize = 270;
        int columns = dw * div / 100 / cellSize;
        int spacing = (dw - columns * cellSize) / (columns + 1) / 2;
        recyclerView.setPadding(spacing, spacing, spacing, spacing);
        recyclerView.setClipToPadding(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new SpacingDecoration(spacing));
        recyclerView.setLayoutManager(new GridLayoutManager(this, columns));

        // The cache holds about one screen of thumbnails: with 3 columns on 1080x1920, rows =
        // ceil(1920*3/1080) = 6, so capacity is 18.
        int rows = (int) Math.ceil((double) dh * columns / dw);
        int capacity = columns * rows;
        thumbCache = new BitmapCache(capacity);

        adapter = new ThumbnailAdapter(this, 0, thumbCache);
        recyclerView.setAdapter(adapter);

        // The grid position is held until the first successful load applies it.
        if (savedInstanceState != null) {
            savedGridState = savedInstanceState.getParcelable("gridState");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cached thumbnails are dropped with the screen; onLowMemory does the same.
        thumbCache.cache.evictAll();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        thumbCache.cache.evictAll();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // LoadAlbumTask checks paused, so a load already in flight will not restart the timer.
        paused = true;
        cancelReload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing opening re-enables grid taps after returning from the viewer.
        opening = false;
        paused = false;
        refreshAlbum();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // onCreate reads this back under the same key.
        state.putParcelable("gridState", recyclerView.getLayoutManager().onSaveInstanceState());
    }

    /**
     * Each call replaces the executor with a new single-thread one holding one delayed task. After
     * 30 seconds that task posts refreshAlbum to the main-thread handler, and the load it starts
     * calls this again, giving a repeating cycle.
     */
    void scheduleReload() {
        cancelReload();
        reloadExecutor = Executors.newScheduledThreadPool(1);
        reloadExecutor.schedule(new Callable() {
            @Override
            public Object call() throws Exception {
                try {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshAlbum();
                        }
                    });
                } catch (Exception e) { /* ignore */ }
                return null;
            }
        }, 30, TimeUnit.SECONDS);
    }

    void cancelReload() {
        if (reloadExecutor != null) {
            // shutdownNow drops the pending delayed task so it never posts; a new executor is made
            // on the next schedule.
            reloadExecutor.shutdownNow();
            reloadExecutor = null;
        }
    }
}
