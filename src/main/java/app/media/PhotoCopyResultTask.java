/*
 * Acts on the outcome of a photo copy. Success opens the photo editor. Failure ends the loading
 * state, clears loadOnResume, logs, shows the read-error message and reports the error, then
 * returns without opening the editor.
 */
package app.media;

import android.util.Log;

import com.pridatix.camera.GalleryActivity;
import com.pridatix.facewarp.R;

public final class PhotoCopyResultTask implements Runnable {
    public final GalleryActivity activity;
    public final boolean success;

    public PhotoCopyResultTask(GalleryActivity galleryActivity, boolean success) {
        this.activity = galleryActivity;
        this.success = success;
    }

    @Override
    public final void run() {
        GalleryActivity galleryActivity = this.activity;
        if (!this.success) {
            galleryActivity.setLoading(false);
            galleryActivity.loadOnResume = false;
            Log.e("GalleryActivity", "copyFromMediaStoreToFile failed");
            galleryActivity.showMessage(R.string.msg_err_file_read_photo);
            galleryActivity.logError("gallery: cannot save photo from photos");
            return;
        }
        galleryActivity.openPhotoEditor();
    }
}
