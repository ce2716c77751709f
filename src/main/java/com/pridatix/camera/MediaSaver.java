/*
 * Copies one gallery item to an app-private temp file on a background thread, then has the album
 * screen open the viewer for it on its UI thread.
 */
package com.pridatix.camera;

import android.net.Uri;

import app.media.MediaStoreHelper;
import app.media.MediaUtils;

import java.io.File;

class MediaSaver implements Runnable {
    final AlbumActivity activity;
    final boolean isImage;
    final Uri uri;

    MediaSaver(AlbumActivity a, boolean i, Uri u) {
        activity = a;
        isImage = i;
        uri = u;
    }

    @Override
    public void run() {
        String privatePath = MediaUtils.getTempMediaPath(activity,
            isImage ? "image.jpg" : "video.mp4");
        // Any earlier copy at this path is removed first.
        new File(privatePath).delete();
        MediaStoreHelper.copyToFile(activity, uri, privatePath);
        activity.runOnUiThread(new ShowSavedRunnable(this, privatePath));
    }
}
