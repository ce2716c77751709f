/*
 * Click handler for photo effect thumbnails: moves the selection to the clicked row, sets
 * PhotoArgs from the row's Int tag and asks the GL view to redraw.
 */
package app.media

import android.view.View
import com.pridatix.camera.PhotoActivity
import com.pridatix.camera.PhotoArgs

class PhotoThumbClickListener(private val activity: PhotoActivity) : View.OnClickListener {
    override fun onClick(row: View) {
        // Ignores clicks until previewSize exists, leaving the selection unchanged.
        activity.previewSize ?: return
        activity.selectedThumb?.isSelected = false
        row.isSelected = true
        activity.selectedThumb = row
        val index = (row.tag as Int)
        activity.selectedIndex = index
        activity.engine.set(PhotoArgs(index))
        activity.glView.requestRender()
    }
}
