/*
 * Runnable built so the call can be queued, for example on a handler, and made later on whichever
 * thread runs it.
 */
package app.media;

import android.net.Uri;

import com.pridatix.camera.CamActivity;

/**
 * When run, passes the captured kind, uri, private path, landscape flag and msec unchanged to
 * CamActivity.openSavedMedia.
 */
public final class PathSaveTask implements Runnable {
    public PathSaveTask(CamActivity activity, int kind, Uri uri, String privatePath, boolean landscape, int msec) {
        this.activity = activity;
        this.kind = kind;
        this.uri = uri;
        this.privatePath = privatePath;
        this.landscape = landscape;
        this.msec = msec;
    }

    /**
     * All fields are final and set in the constructor, so run() always passes the values given
     * when the task was built.
     */
    public final CamActivity activity;
    public final int kind;
    public final Uri uri;
    public final String privatePath;
    public final boolean landscape;
    public final int msec;

    @Override
    public final void run() {
        activity.openSavedMedia(kind, uri, privatePath, landscape, msec);
    }
}
