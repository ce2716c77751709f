/*
 * Click handler for video effect thumbnails: moves the selection and passes the row's Int tag to
 * the engine as the index.
 */
package app.media

import android.view.View
import com.pridatix.camera.VideoActivity

class VideoThumbClickListener(private val activity: VideoActivity) : View.OnClickListener {
    override fun onClick(row: View) {
        // Does nothing until a player exists.
        val player = activity.player ?: return
        activity.selectedThumb?.isSelected = false
        row.isSelected = true
        activity.selectedThumb = row
        val index = (row.tag as Int)
        activity.selectedIndex = index
        activity.engine.setArgs(index, 0)
        // A redraw is requested only while the player is not set to play.
        if (!player.playWhenReady) activity.glView.requestRender()
    }
}
