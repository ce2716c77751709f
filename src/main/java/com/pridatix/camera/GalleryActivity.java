/*
 * Shows a grid of the device's photos or videos, chosen by the mediaType extra (0 for photos), and
 * lets the user pick one from the grid, a system picker or the camera. On resume it checks storage
 * permission; LoadMediaTask then queries MediaStore off the main thread, fills the
 * ThumbnailAdapter and shows an empty, error or permission message through showStatus. Camera and
 * picker results come back in onActivityResult. Photos are moved or copied into fixed files and
 * handed to background tasks while the loading flag blocks clicks, and videos go straight to
 * VideoActivity. After each load a one-thread scheduler runs GalleryPostTask 15 seconds later,
 * unless paused; stopScheduler cancels it on pause and before every reload.
 */
package com.pridatix.camera;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.BaseActivity;
import app.media.BitmapCache;
import app.media.GalleryCopyResultTask;
import app.media.GalleryListener;
import app.media.GalleryPostTask;
import app.media.GalleryTouchListener;
import app.media.MediaCache;
import app.media.MediaUtils;
import app.media.SaveCameraPhotoTask;
import app.media.SpacingDecoration;
import app.media.ThumbnailAdapter;
import app.media.TimestampHolder;
import app.media.UriCopyTask;

import com.pridatix.facewarp.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GalleryActivity
    extends BaseActivity
{
    /**
     * Permission checked before loading media and before any click except back: read access from
     * Android Q on, write access on older versions.
     */
    public static final String storagePermission =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "android.permission.READ_EXTERNAL_STORAGE" : "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Its currentKey picks the album whose bucket_id filters the query; null means every album.
     */
    public MediaCache                       albumRegistry = MediaCache.getInstance();
    public ThumbnailAdapter                 adapter;
    public Button                           albumsButton;
    public TextView                         albumNameView;
    public Button                           photosButton;
    public Button                           backButton;
    /**
     * Fixed capture target in the private files directory, camera.jpg or camera.mp4, reused for
     * every capture.
     */
    public String                           cameraFilePath;
    /**
     * Set only in photo mode, so it stays null for videos.
     */
    public String                           originalFilePath;
    public DisplayMetrics                   displayMetrics;
    public RecyclerView                     gridView;
    public GridLayoutManager                gridLayoutManager;
    /**
     * Set when onActivityResult starts a background photo task, so the onResume that follows keeps
     * the progress bar shown; onResume clears it again.
     */
    public boolean                          loadOnResume;
    /**
     * While true, onClick ignores every button except back and the permission handling.
     */
    public boolean                          loading;
    /**
     * 0 means photos; any other value is treated as video.
     */
    public int                              mediaType = 0;
    /**
     * Starts true and is set again when an editor opens; the next resume with permission granted
     * clears it, showing an interstitial first unless storage was requested in this instance.
     */
    public boolean                          needsRefresh = true;
    /**
     * Stops onPostExecute from scheduling GalleryPostTask while the activity is in the background.
     */
    public boolean                          paused;
    public ProgressBar                      progressBar;
    /**
     * Grid position restored from the saved state, -1 when there is none; used by one load only.
     */
    public int                              savedPosition = -1;
    public BitmapCache                      thumbCache;
    public TextView                         titleView;
    public ScheduledExecutorService         scheduler;
    /**
     * The onResume request and the click request each fire at most once per activity instance.
     */
    public boolean                          storageRequested;
    public boolean                          storageRequestedByClick;

    @Override
    public void onMessageDismissed(String tag) {
    }

    public final boolean isPhotoMode() {
        return this.mediaType == 0;
    }

    /**
     * A null currentKey shows the default album name; otherwise the registry entry for that key
     * supplies it.
     */
    public void updateAlbumName()
    {
        MediaCache registry = this.albumRegistry;
        String name = registry.currentKey == null ? getResources().getString(R.string.default_album_name) : registry.entries.get(registry.currentKey).name;
        this.albumNameView.setText(name);
    }

    /**
     * The pending GalleryPostTask is cancelled first; the load's onPostExecute schedules a new
     * one.
     */
    public void loadMedia() {
        stopScheduler();
        new LoadMediaTask().execute(new Void[0]);
    }

    /**
     * The flag and the progress bar always change together.
     */
    public void setLoading(boolean yes) {
        this.loading = yes;
        this.progressBar.setVisibility(yes ? View.VISIBLE : View.GONE);
    }

    /**
     * 1 shows the empty message and 2 the error message, each worded for photos or videos; 3 asks
     * for permission, and 0 or any other value hides and clears the view.
     */
    public void showStatus(int state) {
        TextView view = findViewById(R.id.message);
        switch (state) {
            case 0:
            default:
                view.setVisibility(View.GONE);
                view.setText("");
                return;
            case 1:
                view.setText(isPhotoMode() ? getResources().getString(R.string.msg_grid_empty_photo)
                        : getResources().getString(R.string.msg_grid_empty_video));
                view.setVisibility(View.VISIBLE);
                return;
            case 2:
                view.setText(isPhotoMode() ? getResources().getString(R.string.msg_grid_error_photo)
                        : getResources().getString(R.string.msg_grid_error_video));
                view.setVisibility(View.VISIBLE);
                return;
            case 3:
                view.setText(getResources().getString(R.string.msg_grid_perm));
                view.setVisibility(View.VISIBLE);
                return;
        }
    }

    /** The result step of CopyMediaToFileTask, on the main thread. */
    public void copyResult(boolean success) {
        new GalleryCopyResultTask(this, success).run();
    }

    /**
     * needsRefresh makes the next onResume count as a return from an editor.
     */
    public void openPhotoEditor() {
        startActivity(new Intent(this, PhotoActivity.class));
        needsRefresh = true;
    }

    /**
     * The URI goes to the editor as a string extra named "uri".
     */
    public void openVideoEditor(Uri uri) {
        Intent intent = new Intent(this, VideoActivity.class);
        Bundle extras = new Bundle();
        extras.putString("uri", uri.toString());
        intent.putExtras(extras);
        startActivity(intent);
        needsRefresh = true;
    }

    /**
     * shutdownNow also drops the delayed task still waiting; nulling the field makes a second call
     * do nothing.
     */
    public void stopScheduler() {
        ScheduledExecutorService executor = this.scheduler;
        if (executor != null) {
            executor.shutdownNow();
            this.scheduler = null;
        }
    }

    /**
     * Request code 3 is a camera capture and 2 a picker result, matching the codes used in
     * onClick; results other than OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        Uri uri;
        if (requestCode == 3) {
            if (isPhotoMode()) {
                File cameraFile = new File(cameraFilePath);
                File originalFile = new File(originalFilePath);
                // The old original is deleted first because renameTo may fail when the target
                // exists.
                originalFile.delete();
                // move the captured photo, falling back to copy and delete
                boolean moved;
                if (!cameraFile.renameTo(originalFile)) {
                    if (!MediaUtils.copyFile(cameraFilePath, originalFilePath)) {
                        moved = false;
                    } else {
                        cameraFile.delete();
                        moved = true;
                    }
                } else {
                    moved = true;
                }
                if (!moved) {
                    showMessage(R.string.msg_err_file_read_photo);
                    logError("gallery: cannot read photo");
                    return;
                }
                // onActivityResult runs before onResume, so loadOnResume makes that onResume keep
                // the progress bar instead of hiding it.
                setLoading(true);
                loadOnResume = true;
                new Thread(new SaveCameraPhotoTask(this)).start();
            } else {
                // Videos are not moved: the editor gets a FileProvider URI to the captured file
                // itself.
                uri = FileProvider.getUriForFile(this, "com.pridatix.facewarp.fileprovider", new File(cameraFilePath));
                if (uri == null) {
                    return;
                }
                openVideoEditor(uri);
            }
        } else if (requestCode == 2) {
            // The picker returns the chosen item's URI; photos are copied by UriCopyTask on a new
            // thread, and videos open the editor directly.
            uri = data.getData();
            if (uri == null) {
                return;
            }
            if (isPhotoMode()) {
                setLoading(true);
                loadOnResume = true;
                new Thread(new UriCopyTask(this, uri)).start();
            } else {
                openVideoEditor(uri);
            }
        }
    }

    /**
     * Back works at all times; the other actions first need storage permission and then an idle
     * screen.
     */
    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
            return;
        }

        // Only the first denied click asks the system; later clicks show the dialog.
        boolean granted = ContextCompat.checkSelfPermission(this, storagePermission) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            if (!storageRequestedByClick) {
                storageRequestedByClick = true;
                ActivityCompat.requestPermissions(this, new String[] { storagePermission }, 1);
            } else {
                showMessageDialog("dlgPermStorage", R.string.msg_err_storage_perm);
            }
            return;
        }

        // Ignores taps while a save or copy task is running.
        if (loading) {
            return;
        }
        if (v == albumsButton) {
            Intent intent = new Intent(this, AlbumsActivity.class);
            Bundle extras = new Bundle();
            extras.putInt("mediaType", mediaType);
            intent.putExtras(extras);
            startActivity(intent);
            logButtonClick("gallery_albums");
        } else if (v == null) {
            if (cameraFilePath != null) {
                File file = new File(cameraFilePath);
                try {
                    // The file is recreated empty so the FileProvider URI points at an existing
                    // file; an IOException is only logged and no capture starts.
                    file.delete();
                    file.createNewFile();
                    Uri uri = FileProvider.getUriForFile(this, "com.pridatix.facewarp.fileprovider", file);
                    Intent intent = isPhotoMode() ? new Intent("android.media.action.IMAGE_CAPTURE")
                            : new Intent("android.media.action.VIDEO_CAPTURE");
                    // "output" is the capture intent's output location, so the camera app writes
                    // straight into cameraFilePath.
                    intent.putExtra("output", uri);
                    startActivityForResult(intent, 3);
                } catch (IOException e) {
                    Log.e("GalleryActivity", "Create camera file", e);
                }
            }
            logButtonClick("gallery_camera");
        } else if (v == photosButton) {
            Intent intent = new Intent();
            intent.setType(isPhotoMode() ? "image/*" : "video/*");
            intent.setAction("android.intent.action.GET_CONTENT");
            intent.addCategory("android.intent.category.OPENABLE");
            startActivityForResult(intent, 2);
            logButtonClick("gallery_photos");
        }
    }

    /**
     * Callers must start this activity with a mediaType extra.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mediaType = getIntent().getExtras().getInt("mediaType");
        if (bundle != null) {
            savedPosition = bundle.getInt("savedPos");
        }

        setContentView(R.layout.activity_gallery);
        // The camera and original paths are built once here and used again by onClick and
        // onActivityResult.
        cameraFilePath = String.format("%s/%s", getFilesDir().getAbsolutePath(), isPhotoMode() ? "camera.jpg" : "camera.mp4");
        if (isPhotoMode()) {
            originalFilePath = String.format("%s/%s", getFilesDir().getAbsolutePath(), "original.jpg");
        }
        displayMetrics = getResources().getDisplayMetrics();
        albumsButton = bindButton(R.id.albums);
        photosButton = bindButton(R.id.photos);
        if (isPhotoMode()) {
            photosButton.setVisibility(View.VISIBLE);
        }
        backButton = bindButton(R.id.back);
        albumNameView = findViewById(R.id.album_name);
        progressBar = findViewById(R.id.progress);
        titleView = findViewById(R.id.top_title);
        titleView.setText(isPhotoMode() ? R.string.gallery_title_photos : R.string.gallery_title_videos);
        thumbCache = new BitmapCache(100);
        gridView = findViewById(R.id.grid);
        gridView.addOnItemTouchListener(new GalleryTouchListener(this, new GalleryListener(this)));
        // Example: width 1080 px in portrait, cell 200 px: columns = 1080*95/100/200 = 5, space =
        // (1080 - 1000)/6/2 = 6 px, used as grid padding and as item spacing.
        int colWidth = Math.round(getResources().getDimension(R.dimen.gallery_grid_cell_dim));
        // In landscape the bottom container's height is taken off the screen width.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int bottomHeight = landscape ? Math.round(getResources().getDimension(R.dimen.gallery_bottom_container_height)) : 0;
        int gridWidth = displayMetrics.widthPixels - bottomHeight;
        int columns = gridWidth * 95 / 100 / colWidth;
        int space = (gridWidth - (colWidth * columns)) / (columns + 1) / 2;
        gridView.setPadding(space, space, space, space);
        gridView.setClipToPadding(false);
        gridView.addItemDecoration(new SpacingDecoration(space));
        gridView.setHasFixedSize(true);
        gridView.setItemAnimator(null);
        // Stable ids are enabled before setAdapter, since attaching the adapter registers the grid
        // as an observer and the check below would then throw.
        adapter = new ThumbnailAdapter(this, mediaType, thumbCache);
        // enable stable ids; not allowed once observers are registered
        if (adapter.hasObservers()) {
            throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
        }
        adapter.setHasStableIds(true);
        gridView.setAdapter(adapter);
        GridLayoutManager layout = new GridLayoutManager(this, columns);
        gridLayoutManager = layout;
        gridView.setLayoutManager(layout);
        updateAlbumName();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Thumbnails are evicted to free memory while hidden; onResume reloads the grid.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        stopScheduler();
        thumbCache.cache.evictAll();
    }

    /**
     * Only the first result is checked, whatever the request code; a grant loads the grid and a
     * denial shows the permission message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadMedia();
        } else {
            showStatus(3);
        }
    }

    /**
     * Each resume reloads the grid when permission is granted, so changes made in editors or other
     * apps appear.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        setLoading(loadOnResume);
        loadOnResume = false;

        boolean granted = ContextCompat.checkSelfPermission(this, storagePermission) == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            loadMedia();
            if (!storageRequested && needsRefresh) {
                showInterstitialAd();
            }
            needsRefresh = false;
        } else if (!storageRequested) {
            storageRequested = true;
            ActivityCompat.requestPermissions(this, new String[] { storagePermission }, 1);
            return;
        }

        updateAlbumName();
    }

    /**
     * Saves the first fully visible item, or -1 when none is, so a recreated activity can scroll
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outInstanceState) {
        super.onSaveInstanceState(outInstanceState);

        GridLayoutManager layout = gridLayoutManager;
        View topView = layout.findViewByPosition(layout.findFirstCompletelyVisibleItemPosition());
        int pos = topView == null ? -1 : layout.getPosition(topView);
        outInstanceState.putInt("savedPos", pos);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Any trim level empties the thumbnail cache; thumbnails are rebuilt on demand.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        thumbCache.cache.evictAll();
    }

    /**
     * Runs the MediaStore query in the background and applies the result on the main thread.
     */
    public class LoadMediaTask
        extends AsyncTask<Void, Void, List<TimestampHolder>>
    {

        @Override
        public List<TimestampHolder> doInBackground(Void ... params)
        {
            String[] cols;
            String sel;
            String[] selArgs;
            int type = mediaType;
            String albumKey = albumRegistry.currentKey;
            Cursor cursor;
            // Both branches build the same query on the images or video table: file paths ending
            // in .jpg or .png (or .mp4 or .mov), newest modified first.
            if (type == 0) {
                cols = new String[] { "_id", "_data", "bucket_id", "date_modified" };
                // With an album the selection becomes "(bucket_id = ? AND (_data LIKE ? OR _data
                // LIKE ?))", bound to the album key and the two suffix patterns.
                if (albumKey != null) {
                    sel = String.format("(%s = ? AND (%s LIKE ? OR %s LIKE ?))", "bucket_id", "_data", "_data");
                    selArgs = new String[] { albumKey, "%.jpg", "%.png" };
                } else {
                    sel = String.format("(%s LIKE ? OR %s LIKE ?)", "_data", "_data");
                    selArgs = new String[] { "%.jpg", "%.png" };
                }
                String sort = String.format("%s DESC", "date_modified");
                cursor = getContentResolver()
                        .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, sel, selArgs, sort);
            } else {
                cols = new String[] { "_id", "_data", "bucket_id", "date_modified" };
                if (albumKey != null) {
                    sel = String.format("(%s = ? AND (%s LIKE ? OR %s LIKE ?))", "bucket_id", "_data", "_data");
                    selArgs = new String[] { albumKey, "%.mp4", "%.mov" };
                } else {
                    sel = String.format("(%s LIKE ? OR %s LIKE ?)", "_data", "_data");
                    selArgs = new String[] { "%.mp4", "%.mov" };
                }
                String sort = String.format("%s DESC", "date_modified");
                cursor = getContentResolver()
                        .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cols, sel, selArgs, sort);
            }

            // A null cursor returns null, which onPostExecute shows as the error state.
            if (cursor == null) {
                return null;
            }

            // Each row becomes one TimestampHolder holding the row's _id, in the cursor's date
            // order.
            List<TimestampHolder> items = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                TimestampHolder item = new TimestampHolder();
                if (type == 0) {
                    item.value = cursor.getLong(cursor.getColumnIndex("_id"));
                    cursor.getString(cursor.getColumnIndex("_data"));
                } else {
                    item.value = cursor.getLong(cursor.getColumnIndex("_id"));
                    cursor.getString(cursor.getColumnIndex("_data"));
                }
                items.add(item);
            }
            cursor.close();
            return items;
        }

        /**
         * null maps to state 2 (error), an empty list to 1 (empty) and a non-empty list to 0; in
         * states 1 and 2 the grid is cleared.
         */
        @Override
        public void onPostExecute(List<TimestampHolder> items) {
            int state;
            if (items == null) {
                state = 2;
            } else if (items.size() == 0) {
                state = 1;
            } else {
                state = 0;
            }

            if (state == 0) {
                adapter.items = (items == null) ? ThumbnailAdapter.EMPTY_ITEMS : items;
                // Position 0 is skipped as well as -1, since the grid already starts at the top.
                if (savedPosition > 0) {
                    // scroll to the saved position
                    gridLayoutManager.scrollToPosition(savedPosition);
                }
            } else {
                adapter.items = ThumbnailAdapter.EMPTY_ITEMS;
            }
            // Reset so later reloads keep the current scroll instead of jumping back.
            savedPosition = -1;
            // notify observers that the data set changed
            adapter.notifyDataSetChanged();
            showStatus(state);
            // Only one GalleryPostTask is ever pending: the old scheduler is stopped before a new
            // one is made.
            if (!paused) {
                stopScheduler();
                scheduler = Executors.newScheduledThreadPool(1);
                scheduler.schedule(new GalleryPostTask(GalleryActivity.this), 15L, TimeUnit.SECONDS);
            }
        }

        @Override
        public void finalize()
            throws Throwable
        {
            super.finalize();
        }
    }
}
