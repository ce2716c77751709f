/*
 * Click handler for camera effect thumbnails: moves the selection highlight to the clicked row and
 * passes the row's Int tag to the engine as the index.
 */
package app.media

import android.view.View
import com.pridatix.camera.CamActivity

class CamThumbClickListener(private val activity: CamActivity) : View.OnClickListener {
    override fun onClick(row: View) {
        activity.selectedThumb?.isSelected = false
        row.isSelected = true
        activity.selectedThumb = row
        val index = (row.tag as Int)
        activity.selectedIndex = index
        activity.engine.setArgs(index, 0)
    }
}
