package app.media;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.pridatix.camera.GalleryActivity;
import com.pridatix.facewarp.R;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Opens the tapped item of one GalleryActivity's grid: a photo is copied for the editor, a video
 * is checked to be readable and opened.
 */
public final class GalleryListener implements GalleryTouchListener.OnItemTapListener {
public final GalleryActivity activity;

public GalleryListener(GalleryActivity activity) {
    this.activity = activity;
}

@Override
public void onItemClick(View view, int position) {
    ThumbnailAdapter.ThumbnailViewHolder itemHolder =
            (ThumbnailAdapter.ThumbnailViewHolder) activity.gridView.findViewHolderForLayoutPosition(position);
    // Ignored while a previous open is still loading, so repeated taps do not start
    // several opens.
    if (itemHolder != null && !activity.loading) {
        long itemId = itemHolder.itemId;
        boolean result = false;
        if (activity.isPhotoMode()) {
            // Photos are copied on a worker thread, and the result comes back later
            // through copyResult.
            new Thread(new CopyMediaToFileTask(activity, itemId)).start();
            result = true;
        }
        else {
            // Check that the video can be opened
            Uri videoUri = null;
            Uri candidateUri = null;
            InputStream stream = null;
            // Opening a stream is how the video is proven readable. The volume from MediaUtils.getVolumeName()
            // is tried first, then the external volume on Android 10 and up.
            try {
                candidateUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri(MediaUtils.getVolumeName()), itemId);
                stream = activity.getContentResolver().openInputStream(candidateUri);
            } catch (FileNotFoundException e) {
                // Below Android 10 there is no second attempt, so the failure is logged
                // here.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    Log.e("MediaUtils", "getContentUriById", e);
                }
            }
            if ((stream == null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
                try {
                    candidateUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), itemId);
                    stream = activity.getContentResolver().openInputStream(candidateUri);
                } catch (FileNotFoundException e) {
                    Log.e("MediaUtils", "getContentUriById (2)", e);
                }
            }
            if (stream != null) {
                MediaUtils.closeQuietly(stream);
                videoUri = candidateUri;
            }
            if (videoUri != null) {
                activity.openVideoEditor(videoUri);
                result = true;
            }
            else {
                activity.showMessage(R.string.msg_err_file_read_video);
                activity.logError("gallery: cannot open video");
            }
        }
        // loading stays true only when an open was started. A failed video open resets it.
        activity.setLoading(result);
    }
}
}
