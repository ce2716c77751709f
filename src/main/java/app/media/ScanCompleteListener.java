/*
 * Called by the media scanner once a file has been scanned. It posts an UriShowTask carrying the
 * new uri to the activity's handler, so onPhotoSaved runs on that handler's thread.
 */
package app.media;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.pridatix.camera.PhotoActivity;

public final class ScanCompleteListener implements MediaScannerConnection.OnScanCompletedListener {
    public ScanCompleteListener(PhotoActivity activity) {
        this.activity = activity;
    }

    public final PhotoActivity activity;

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        activity.handler.post(new UriShowTask(activity, uri));
    }
}
