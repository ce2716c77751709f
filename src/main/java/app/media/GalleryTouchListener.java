/*
 * Sends each touch that the RecyclerView offers for interception through a GestureDetector whose
 * onSingleTapUp returns true. Only the lift of a single tap over a cell reports a click, and
 * onInterceptTouchEvent then returns true to claim that event.
 */
package app.media;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns single taps on grid cells into onItemClick calls on the listener.
 */
public class GalleryTouchListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemTapListener {
        /** A tap on the cell view at position; position is -1 when the cell has no view holder. */
        void onItemClick(View view, int position);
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

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        // The checks short-circuit, so the detector never sees events that fall between cells or
        // that arrive while no listener is set.
        if (child != null && listener != null && gestureDetector.onTouchEvent(motionEvent)) {
            RecyclerView.ViewHolder childViewHolder = recyclerView.getChildViewHolder(child);
            // getAdapterPosition also gives -1 while the holder's position is pending or after the
            // item was removed.
            int position = childViewHolder != null ? childViewHolder.getAdapterPosition() : -1;
            listener.onItemClick(child, position);
            return true;
        }
        return false;
    }
}
