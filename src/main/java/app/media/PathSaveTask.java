package app.media;

import android.net.Uri;

import com.pridatix.camera.CamActivity;

/**
 * When run, passes the captured kind, uri, private path, overwrite flag and quality unchanged to
 * CamActivity.openSavedMedia.
 */
public final class PathSaveTask implements Runnable {
    public PathSaveTask(CamActivity activity, int kind, Uri uri, String privatePath, boolean overwrite, int quality) {
        this.activity = activity;
        this.kind = kind;
        this.uri = uri;
        this.privatePath = privatePath;
        this.overwrite = overwrite;
        this.quality = quality;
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
