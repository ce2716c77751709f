/*
 * Copies a media file from private storage into the shared gallery when invoked. A mediaType of 1
 * is saved as an .mp4 in the movies album, and any other value as a .jpg in the pictures album,
 * named by the current timestamp. On Q and later, the uri from MediaUtils.insertMedia goes to a
 * SaveTask posted on the activity's handler; on older versions, the copy is scanned and
 * ScanCompletedHandler continues. The private file is not deleted here; its path is passed on to
 * the follow-up step.
 */
package app.media

import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import com.pridatix.camera.CamActivity
import com.pridatix.facewarp.R
import java.util.Date

class SaveMediaAction(
    private val activity: CamActivity,
    private val mediaType: Int,
    private val privatePath: String,
    private val landscape: Boolean,
    private val msec: Int
) : () -> Unit {

    override fun invoke() {
        val timestamp = TimestampFormat.fileNameFormat.format(Date())
        // media type 1: video
        val ext = if (mediaType == 1) "mp4" else "jpg"
        val fname = "$timestamp.$ext"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Runs on the calling thread; only the follow-up SaveTask is moved onto the activity's
            // handler.
            val uri = MediaUtils.insertMedia(activity, mediaType, privatePath, fname)
            activity.handler.post(
                SaveTask(
                    activity, mediaType, uri, privatePath, landscape, msec
                )
            )
        } else {
            val envdir: String
            val resId: Int
            if (mediaType == 1) {
                envdir = Environment.DIRECTORY_MOVIES
                resId = R.string.album_movies
            } else {
                envdir = Environment.DIRECTORY_PICTURES
                resId = R.string.album_pictures
            }
            // The album directory and name resource depend on the media type, and the scan result
            // goes to ScanCompletedHandler along with the same private path, orientation and msec.
            val fpath = MediaUtils.getAlbumPath(activity, envdir, resId, fname, true)
            MediaUtils.copyFile(privatePath, fpath)
            MediaScannerConnection.scanFile(
                activity, arrayOf(fpath), null,
                ScanCompletedHandler(
                    activity, mediaType, privatePath, landscape, msec
                )
            )
        }
    }
}
