/*
 * Shows a just-saved photo and lets the user share or delete it. The preview image is decoded from
 * a file path, while sharing and deleting use the media store Uri. Both values come from
 * PhotoActivity.onPhotoSaved.
 */
package com.pridatix.camera

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import app.media.BaseActivity
import app.media.MediaUtils
import app.media.YesNoDialog
import com.pridatix.facewarp.R

class SavedPhotoActivity : BaseActivity(), YesNoDialog.YesNoObserver {

    private val TAG = "SavedPhotoActivity"
    private var previewPath: String? = null
    lateinit var imageView: ImageView
    lateinit var bDelete: Button
    lateinit var bShare: Button
    private var photoUri: Uri? = null
    private var previewDrawable: BitmapDrawable? = null

    override fun onCreate(savedBundleInstance: Bundle?) {
        super.onCreate(savedBundleInstance)
        setContentView(R.layout.activity_saved_photo)
        imageView = findViewById(R.id.image_view)
        bDelete = bindButton(R.id.delete)
        bShare = bindButton(R.id.share)
        // Both extras are required. A missing bundle throws here.
        val bundle: Bundle = intent.extras!!
        val uriSpec = bundle.getString("uri")
        photoUri = Uri.parse(uriSpec)
        previewPath = bundle.getString("previewPath")
        // The preview comes from the file path, not from the saved Uri.
        val previewBitmap = BitmapFactory.decodeFile(previewPath, null)
        previewDrawable = BitmapDrawable(resources, previewBitmap)
        imageView.setImageDrawable(previewDrawable)
    }

    /**
     * Share sends the Uri as an image/jpeg stream through the system chooser.
     */
    public override fun onClick(view: View?) {
        if (view == bShare) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "image/jpeg"
            intent.putExtra(Intent.EXTRA_STREAM, photoUri)
            startActivity(Intent.createChooser(intent, resources.getString(R.string.msg_share_photo)))
            logButtonClick("share")
        } else if (view == bDelete) {
            // Delete only opens a confirmation dialog, and deletion happens in onDialogResult.
            val dialog = YesNoDialog()
            dialog.messageResId = R.string.msg_delete_photo
            dialog.show(supportFragmentManager, "dlgYesNo")
            logButtonClick("delete")
        }
    }

    /**
     * Yes deletes the media entry and closes the screen. No keeps the photo on screen.
     */
    override fun onDialogResult(result: Boolean) {
        if (result) {
            MediaUtils.deleteMedia(this, photoUri)
            finish()
        }
    }
}
