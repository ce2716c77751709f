package app.media;

import com.pridatix.camera.GalleryActivity;

/**
 * Binds GalleryTouchListener taps to one GalleryActivity and declares no methods of its own.
 */
public final class GalleryListener implements GalleryTouchListener.OnItemTapListener {
public final GalleryActivity activity;

public GalleryListener(GalleryActivity activity) {
    this.activity = activity;
}
}
