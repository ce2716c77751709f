/*
 * Opens GalleryActivity's photo editor after a media scan completes.
 */
package app.media;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.pridatix.camera.GalleryActivity;

public final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {

public final GalleryActivity activity;

public MediaScanListener(GalleryActivity activity) {
    this.activity = activity;
}

@Override
public final void onScanCompleted(String path, Uri uri) {
    // Posting to activity.handler makes openPhotoEditor run on that handler's thread rather than
    // in the scan callback; path and uri are not used.
    activity.handler.post(() -> activity.openPhotoEditor());
}

}
