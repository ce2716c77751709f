/*
 * Handles the result of saving a video from VideoActivity. A null uri resets the editor, shows an
 * error message under saveErrorKey and logs the error. Otherwise it opens SavedVideoActivity with
 * the uri and mute state, counts the save, logs a media event describing the output and closes
 * VideoActivity.
 */
package app.media

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.pridatix.camera.SavedVideoActivity
import com.pridatix.camera.VideoActivity
import com.pridatix.facewarp.R

class VideoSavedCallback(private val activity: VideoActivity) : (Uri?) -> Unit {

    override fun invoke(uri: Uri?) {
        // On failure, the activity stays open and shows the error message.
        if (uri == null) {
            activity.resetEditor()
            activity.showMessageWithTag(
                activity.saveErrorKey, R.string.msg_err_save_video_2
            )
            activity.logError("video save uri is null")
            return
        }
        val intent = Intent(activity, SavedVideoActivity::class.java)
        val args = Bundle()
        args.putString("uri", uri.toString())
        args.putBoolean("isMuted", activity.muted)
        intent.putExtras(args)
        activity.startActivity(intent)
        activity.userData.incrementSaves()

        // Counts whole seconds, truncated: 12,500 ms becomes 12.
        val saveDuration: Int = ((
                activity.saveEndTs - activity.saveStartTs
            ) / 1000L).toInt()
        val info = activity.videoInfo
        var width = info?.width
        var height = info?.height
        // Quarter-turn rotations swap the reported sizes, so a 1920x1080 video with rotation 90 is
        // logged as 1080x1920; with no videoInfo, both sizes print as null.
        when (info?.rotation) {
            90, 270 -> {
                width = info?.height
                height = info?.width
            }
            else -> { }
        }
        val thumbIndex = activity.selectedIndex
        // Example: "VIDEO 1080x1920 3 12" for thumbnail 3 and a 12-second save.
        val tag = "VIDEO ${width}x${height} $thumbIndex $saveDuration"
        activity.logEvent("media", tag)
        // Finishes only after SavedVideoActivity has been started and the event logged.
        activity.finish()
    }
}
