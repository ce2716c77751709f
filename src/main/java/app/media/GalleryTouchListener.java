package app.media;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import c.b.b.b.e.a.ri;

import com.pridatix.camera.GalleryActivity;
import com.pridatix.facewarp.R;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Turns single taps on grid cells into opening the tapped item when the listener is a
 * GalleryListener; any other listener gets the tap through onItemClick.
 */
public class GalleryTouchListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemTapListener {
        /** A tap on the cell view at position. GalleryListener's taps open the item below instead. */
        default void onItemClick(View view, int position) { }
    }

    public GestureDetector gestureDetector;

    public OnItemTapListener listener;

    public GalleryTouchListener(Context context, OnItemTapListener listener) {
        this.listener = listener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override // androidx.recyclerview.widget.RecyclerView.OnItemTouchListener
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
    }

    @Override // androidx.recyclerview.widget.RecyclerView.OnItemTouchListener
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override // androidx.recyclerview.widget.RecyclerView.OnItemTouchListener
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        // The event is consumed only for a tap on a child. Taps made while loading are consumed
        // but do nothing.
        if (child != null && listener != null && gestureDetector.onTouchEvent(motionEvent)) {
            OnItemTapListener listener = this.listener;
            RecyclerView.ViewHolder childViewHolder = recyclerView.getChildViewHolder(child);
            // The position is -1 when the child has no view holder.
            int position = childViewHolder != null ? childViewHolder.getAdapterPosition() : -1;
            if (!(listener instanceof GalleryListener)) {
                listener.onItemClick(child, position);
                return true;
            }
            GalleryActivity activity = ((GalleryListener) listener).activity;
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
                    // Opening a stream is how the video is proven readable. The volume from ri.L()
                    // is tried first, then the external volume on Android 10 and up.
                    try {
                        candidateUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri(ri.L()), itemId);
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
                        ri.z(stream);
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
            return true;
        }
        return false;
    }
}
