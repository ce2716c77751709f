package app.media;

import com.pridatix.camera.GalleryActivity;

/**
 * Binds GalleryAdapter events to one GalleryActivity and declares no methods of its own.
 */
public final class GalleryListener implements GalleryAdapter.GalleryEventListener {
public final GalleryActivity activity;

public GalleryListener(GalleryActivity activity) {
    this.activity = activity;
}
}
