package app.media;

import android.net.Uri;

import com.pridatix.camera.CamActivity;

/**
 * Makes the same openSavedMedia call as PathSaveTask. The delete and thumbSize arguments reach it
 * as overwrite and quality.
 */
public final class SaveTask implements Runnable {
    public SaveTask(CamActivity owner, int kind, Uri uri, String privatePath, boolean delete, int thumbSize) {
        activity = owner;
        this.kind = kind;
        this.uri = uri;
        this.privatePath = privatePath;
        overwrite = delete;
        quality = thumbSize;
    }

    public final CamActivity activity;
    public final int kind;
    public final Uri uri;
    public final String privatePath;
    public final boolean overwrite;
    public final int quality;

    @Override
    public final void run() {
        activity.openSavedMedia(kind, uri, privatePath, overwrite, quality);
    }
}
