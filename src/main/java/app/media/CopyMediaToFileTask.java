/*
 * Copies one media store item, given by id, into original.jpg in the app's files directory. It
 * then posts the outcome to the activity's handler, and copyResult gets true only if a stream
 * opened and the copy succeeded. The item is first looked up on the volume from
 * MediaUtils.getVolumeName; on Android 10 and up, a failed open is retried on the external volume.
 */
package app.media;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.pridatix.camera.GalleryActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public final class CopyMediaToFileTask implements Runnable {
    public final GalleryActivity activity;
    public final long mediaId;

    public CopyMediaToFileTask(GalleryActivity galleryActivity, long mediaId) {
        this.activity = galleryActivity;
        this.mediaId = mediaId;
    }

    @Override
    public final void run() {
        boolean copied = false;
        String filePath = String.format("%s/%s", activity.getFilesDir().getAbsolutePath(), "original.jpg");
        // Deletes any earlier copy first, so a failed copy leaves no stale file behind.
        new File(filePath).delete();
        InputStream inputStream = null;
        Uri mediaUri = null;
        try {
            mediaUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri(MediaUtils.getVolumeName()), mediaId);
            inputStream = activity.getContentResolver().openInputStream(mediaUri);
        }
        catch (FileNotFoundException e) {
            // On Android 10 and up the failure is not logged here, because the external-volume
            // retry follows.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Log.e("MediaUtils", "copyFromMediaStoreToFile", e);
            }
        }
        if ((inputStream == null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
            try {
                mediaUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), mediaId);
                inputStream = activity.getContentResolver().openInputStream(mediaUri);
            } catch (FileNotFoundException e) {
                Log.e("MediaUtils", "copyFromMediaStoreToFile (2)", e);
            }
        }
        if (inputStream != null) {
            copied = MediaUtils.copyToFile(inputStream, new File(filePath));
            MediaUtils.closeQuietly(inputStream);
        }
        // A final copy, so the posted Runnable can capture it.
        final boolean result = copied;
        activity.handler.post(new Runnable() {
            @Override
            public final void run() {
                activity.copyResult(result);
            }
        });
    }
}
