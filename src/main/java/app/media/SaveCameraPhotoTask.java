package app.media;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.pridatix.camera.GalleryActivity;
import com.pridatix.facewarp.R;

import java.util.Date;
import java.util.Objects;

/**
 * Saves the camera photo from originalFilePath under a timestamp-based file name.
 */
public final class SaveCameraPhotoTask implements Runnable {
    public final GalleryActivity activity;

    public SaveCameraPhotoTask(GalleryActivity galleryActivity) {
        this.activity = galleryActivity;
    }

    @Override
    public final void run() {
        final GalleryActivity galleryActivity = this.activity;
        Objects.requireNonNull(galleryActivity);
        // On API 29 and up, the file is saved through MediaUtils.insertMedia. The editor opens even when saving
        // failed, which is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String fileName = String.format("%s.jpg", TimestampFormat.fileNameFormat.format(new Date()));
            Uri savedUri = MediaUtils.insertMedia(galleryActivity, 0, galleryActivity.originalFilePath, fileName);
            if (savedUri == null) {
                Log.e("GalleryActivity", "saveImageFile failed");
                galleryActivity.logError("gallery: cannot save photo from camera");
            }
            galleryActivity.handler.post(new Runnable() {
                @Override
                public final void run() {
                    galleryActivity.openPhotoEditor();
                }
            });
            return;
        }
        // Below API 29, the file is copied to the path from MediaUtils.getAlbumPath and then scanned. A failed copy
        // is logged, but the scan still runs.
        String fileName = String.format("%s.jpg", TimestampFormat.fileNameFormat.format(new Date()));
        String destPath = MediaUtils.getAlbumPath(galleryActivity, Environment.DIRECTORY_PICTURES, R.string.album_pictures, fileName, true);
        if (!MediaUtils.copyFile(galleryActivity.originalFilePath, destPath)) {
            Log.e("GalleryActivity", "copyFile failed");
            galleryActivity.logError("gallery: cannot save photo from camera");
        }
        MediaScannerConnection.scanFile(galleryActivity, new String[]{destPath}, null, new MediaScanListener(galleryActivity));
    }
}
