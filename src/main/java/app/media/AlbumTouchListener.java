/*
 * Turns single taps on an album RecyclerView into album selection. The GestureDetector reports
 * true only on the finger-up of a single tap. The touched row's adapter position is then found,
 * its cover view is shown and an AlbumSelectTask for that position is posted to the activity's
 * albumHandler. The callback must be an AlbumsListener, because its activity field supplies the
 * list and the handler.
 */
package app.media;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pridatix.camera.AlbumsActivity;

/** Add touch interface to the RecyclerView. */
public class AlbumTouchListener implements RecyclerView.OnItemTouchListener {
    public AlbumSelectListener callback;
    public GestureDetector gestureDetector;

    /** Interface to receive callbacks on album selection. */
    public interface AlbumSelectListener {
    }

    public AlbumTouchListener(Context context, AlbumSelectListener listener) {
        this.callback = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent report true for this event,
                // which is the signal onInterceptTouchEvent waits for.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View view = rv.findChildViewUnder(e.getX(), e.getY());
        if (view != null && callback != null && gestureDetector.onTouchEvent(e)) {

            RecyclerView.ViewHolder holder = rv.getChildViewHolder(view);
            int position;
            if (holder != null) {
                position = holder.getAdapterPosition();
            } else {
                position = -1;
            }

            AlbumsActivity activity = ((AlbumsListener) callback).activity;

            // Looks up a holder by layout position using the adapter position just read; the two
            // agree when no adapter change is pending.
            AlbumAdapter.AlbumViewHolder albumHolder = (AlbumAdapter.AlbumViewHolder) activity.albumList.findViewHolderForLayoutPosition(position);
            if (albumHolder != null) {
                albumHolder.coverView.setVisibility(View.VISIBLE);
                activity.albumHandler.post(new AlbumSelectTask(activity, position));
            }

            // Returning true intercepts the gesture, so the row gets no further events from this
            // tap.
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) { }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallow) { }
}
