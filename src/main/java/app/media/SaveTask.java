/*
 * Captures its arguments in final fields at construction, so a task queued for later still passes
 * the values it was built with, unchanged, to the activity's openSavedMedia.
 */
package app.media;

import android.net.Uri;

import com.pridatix.camera.CamActivity;

/**
 * Makes the same openSavedMedia call as PathSaveTask.
 */
public final class SaveTask implements Runnable {
    public SaveTask(CamActivity owner, int kind, Uri uri, String privatePath, boolean landscape, int msec) {
        activity = owner;
        this.kind = kind;
        this.uri = uri;
        this.privatePath = privatePath;
        this.landscape = landscape;
        this.msec = msec;
    }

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
