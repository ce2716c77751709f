/*
 * Makes the same call as UriOpenTask, handing the stored uri to onPhotoSaved when run;
 * ScanCompleteListener posts it after a scan completes.
 */
package app.media;

import android.net.Uri;

import com.pridatix.camera.PhotoActivity;

public final class UriShowTask implements Runnable {
    public UriShowTask(PhotoActivity owner, Uri uri) {
        activity = owner;
        this.uri = uri;
    }

    public final PhotoActivity activity;
    public final Uri uri;

    @Override
    public final void run() {
        activity.onPhotoSaved(uri);
    }
}
