/*
 * Last step of a media copy for GalleryActivity: on success it opens the photo editor; on failure
 * it clears the loading state and logs the failure.
 */
package app.media;

import android.util.Log;

import com.pridatix.camera.GalleryActivity;

public final class GalleryCopyResultTask implements Runnable {
public final GalleryActivity activity;
public final boolean success;

public GalleryCopyResultTask(GalleryActivity galleryActivity, boolean success) {
    this.activity = galleryActivity;
    this.success = success;
}

@Override
public final void run() {
    if (success) {
        activity.openPhotoEditor();
    } else {
        // The loading state is cleared only on failure; on success it stays set while the editor
        // opens.
        activity.setLoading(false);
        Log.e("GalleryActivity", "copyFromMediaStoreToFile failed");
    }
}
}
