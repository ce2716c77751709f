/*
 * Schedules the activity's loadMedia on its handler, so the load runs on the handler's thread
 * rather than the thread running this task. A null activity throws NullPointerException before
 * anything is posted, and exceptions from posting are swallowed.
 */
package app.media;

import com.pridatix.camera.GalleryActivity;

import java.util.Objects;

public final class GalleryPostTask implements Runnable {
    public final GalleryActivity activity;

    public GalleryPostTask(GalleryActivity galleryActivity) {
        this.activity = galleryActivity;
    }

    @Override
    public final void run() {
        final GalleryActivity galleryActivity = this.activity;
        Objects.requireNonNull(galleryActivity);
        try {
            galleryActivity.handler.post(new Runnable() {
                @Override
                public final void run() {
                    galleryActivity.loadMedia();
                }
            });
        } catch (Exception ignored) {
        }
    }
}
