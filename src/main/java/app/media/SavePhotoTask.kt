/*
 * Saves the photo at path under a timestamped .jpg name and picks the storage route by Android
 * version.
 */
package app.media

import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import com.pridatix.camera.PhotoActivity
import com.pridatix.facewarp.R
import java.util.Date

class SavePhotoTask(private val activity: PhotoActivity, private val path: String) : () -> Unit {
    override fun invoke() {
        // On Android 10 (API 29) and later, the file is inserted through MediaUtils and
        // UriOpenTask is posted to the handler, even when the returned URI is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val name = String.format("%s.jpg", TimestampFormat.fileNameFormat.format(Date()))
            val uri: Uri? = MediaUtils.insertMedia(activity, 0, path, name)
            activity.handler.post(UriOpenTask(activity, uri))
        } else {
            // Older versions copy the file into the Pictures album path, then have the media
            // scanner index the copy and report to ScanCompleteListener.
            val name = String.format("%s.jpg", TimestampFormat.fileNameFormat.format(Date()))
            val dest = MediaUtils.getAlbumPath(activity, Environment.DIRECTORY_PICTURES,
                R.string.album_pictures, name, true)
            MediaUtils.copyFile(path, dest)
            MediaScannerConnection.scanFile(activity, arrayOf(dest), null, ScanCompleteListener(activity))
        }
    }
}
