/*
 * Runnable that passes its stored uri to the activity's onPhotoSaved when run, so the call can be
 * queued and made on the thread that runs it.
 */
package app.media;

import android.net.Uri;

import com.pridatix.camera.PhotoActivity;

public final class UriOpenTask implements Runnable {
    public UriOpenTask(PhotoActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    public final PhotoActivity activity;
    public final Uri uri;

    @Override
    public final void run() {
        activity.onPhotoSaved(uri);
    }
}
