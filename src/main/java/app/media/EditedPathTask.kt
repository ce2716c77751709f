/*
 * Saves the edited video to the gallery and, once a URI comes back, switches the player to it and
 * plays from the start.
 */
package app.media

import android.net.Uri
import android.util.Log
import com.google.android.exoplayer2.MediaItem
import com.pridatix.camera.SavedVideoActivity

class EditedPathTask(private val activity: SavedVideoActivity) : () -> Unit {
    override fun invoke() {
        activity.saveVideoToGallery(activity.editedFilePath) { uri: Uri? ->
            if (uri == null) Log.e(activity.TAG, "saveDone: saving failed")
            if (uri != null) {
                // The old URI goes into pendingDeletes before videoUri is overwritten; videoUri
                // must be non-null here.
                activity.pendingDeletes.add(activity.videoUri!!)
                activity.videoUri = uri
                activity.player?.setMediaItem(MediaItem.fromUri(uri))
                activity.savedPosition = 0L
                activity.player?.seekTo(0L)
                activity.startPlayback()
            }
        }
    }
}
