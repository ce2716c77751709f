package app.media

import android.util.Log
import c.b.b.a.o0
import com.pridatix.camera.SavedVideoActivity

class EditedPathTask(private val activity: SavedVideoActivity) : () -> Unit {
    override fun invoke() {
        val path: String = activity.editedPath()
        activity.saveVideo(path) { uri ->
            if (uri == null) Log.e(activity.TAG, "saveDone: saving failed")
            if (uri != null) {
                // The old Uri is queued for deletion only after a successful save; videoUri must
                // be non-null here.
                activity.pendingDeletes.add(activity.videoUri!!)
                activity.videoUri = uri
                activity.player?.u(o0.a(uri))
                // Position resets so the new video always starts from the beginning.
                activity.savedPosition = 0L
                activity.player?.j(0L)
                activity.startPlayback()
            }
        }
    }
}
