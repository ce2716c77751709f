package app.media;

import com.pridatix.camera.GalleryActivity;

import java.util.Objects;

public final /* synthetic */ class GalleryPostTask implements Runnable {
    public final /* synthetic */ GalleryActivity activity;

    public GalleryPostTask(GalleryActivity galleryActivity) {
        this.activity = galleryActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        final GalleryActivity galleryActivity = this.activity;
        Objects.requireNonNull(galleryActivity);
        // Reloads media on the activity's handler. An exception from posting is dropped, so a
        // failed post just skips the reload.
        try {
            galleryActivity.handler.post(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    galleryActivity.loadMedia();
                }
            });
        } catch (Exception ignored) {
        }
    }
}
