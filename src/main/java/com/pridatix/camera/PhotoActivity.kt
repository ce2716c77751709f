/*
 * Displays a photo run through a face effect by PhotoEngine, lets the user pan and pinch-zoom it,
 * and saves the result. onCreate restores the effect index, registers a local broadcast receiver
 * for "callback" and pushes the effect to the engine. The engine then reports back through that
 * receiver: an image-ready message sets previewSize, a render-ready message hides the spinner, and
 * a save-done message starts SavePhotoTask, which ends in onPhotoSaved. Gestures edit a pending
 * PanZoom copy that applyPanZoom clamps and sends to the engine, and ACTION_UP commits it. isReady
 * (true between onResume and onPause) and isSaving (tied to the spinner) decide which messages and
 * touches are handled.
 */
package com.pridatix.camera

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.opengl.GLES20
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.animation.Animation
import android.widget.Button
import android.widget.ProgressBar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.media.BaseActivity
import app.media.MediaUtils
import app.media.PanZoomAnimationListener
import app.media.PhotoRenderer
import app.media.PhotoThumbClickListener
import app.media.SavePhotoTask
import app.media.Updatable
import app.media.ZoomAnimation
import com.pridatix.facewarp.R
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

class PhotoActivity : BaseActivity(), Updatable {

    override val clickHandler: View.OnClickListener = PhotoThumbClickListener(this)

    /**
     * Dismissing either error message closes the activity; dismissals with any other tag do
     * nothing.
     */
    public override fun onMessageDismissed(tag: String) {
        if (tag === saveErrorTag) {
            finish()
        } else if (tag === openErrorTag) {
            finish()
        }
    }

    /**
     * Spinner visibility and isSaving always change together, so touches are ignored while the
     * photo loads (until CALLBACK_RENDER_READY) and from a Save tap until onPhotoSaved.
     */
    fun setProgressVisible(visible: Boolean) {
        progressBar.visibility = if (visible) View.VISIBLE else View.GONE
        isSaving = visible
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo)

        // The effect index lives in "photoPrefs" under "fx" with a default of 0, and onDestroy
        // writes it back.
        selectedIndex = getSharedPreferences("photoPrefs", Context.MODE_PRIVATE).getInt("fx", 0)

        // The receiver stays registered from here to onDestroy, so it also gets messages while
        // paused and filters them through isReady.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter("callback"))
        bBack = bindButton(R.id.back)
        bSave = bindButton(R.id.save)
        progressBar = findViewById(R.id.progress)
        glView = findViewById(R.id.glview)
        glView.setOnTouchListener(touchListener)
        scaleDetector = ScaleGestureDetector(this, scaleListener)

        // The engine is created and given the effect before the renderer is attached to glView.
        engine = PhotoEngine.get(this)
        engine.create()
        engine.push(effectName, PhotoArgs(selectedIndex))

        glView = findViewById(R.id.glview)
        renderer = PhotoRenderer(this, glView)
        glView.setupRenderer(renderer)
        populateThumbMenu()
    }

    override fun onDestroy() {
        super.onDestroy()
        val preferences = getSharedPreferences("photoPrefs", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putInt("fx", selectedIndex)
        editor.apply()

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        engine.destroy()
    }

    /**
     * isReady is cleared before the view and engine pause, so messages arriving from now on are
     * dropped by the receiver.
     */
    override fun onPause() {
        super.onPause()
        isReady = false
        glView.onPause()
        engine.pause()
    }


    override fun onResume() {
        super.onResume()
        // The spinner stays up, and touches stay blocked through isSaving, until the engine sends
        // CALLBACK_RENDER_READY.
        setProgressVisible(true)
        engine.resume()
        glView.onResume()
        isReady = true
    }

    override fun refresh() {
          glView.requestRender()
    }

     /**
      * Gets the media store Uri from SavePhotoTask, or null on failure. On failure the error is
      * shown only while resumed, and dismissing it finishes through onMessageDismissed. On success
      * it passes the Uri string and the fixed preview.jpg path in filesDir to SavedPhotoActivity,
      * then closes.
      */
     fun onPhotoSaved(uri: Uri?) {
        setProgressVisible(false)
        if (uri == null) {
            Log.e(TAG, "Cannot save output file")
            logError("photo save uri is null")
            val msg = resources.getString(R.string.msg_err_file_save_photo)
            if (isReady) {
                showTextWithTag(saveErrorTag, msg)
            }
        } else {
            val intent = Intent(this, SavedPhotoActivity::class.java)
            val bundle = Bundle()
            bundle.putString("uri", uri.toString())
            val previewPath = String.format("%s/%s", filesDir.absolutePath, "preview.jpg")
            bundle.putString("previewPath", previewPath)
            intent.putExtras(bundle)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Save shows the spinner and asks the engine to save, then requests a frame. Completion
     * arrives later as CALLBACK_SAVE_DONE.
     */
    public override fun onClick(view: View?) {
        if (view == bBack) {
            finish()
        } else if (view == bSave) {
            setProgressVisible(true)
            engine.save()
            glView.requestRender()
        }
    }

    val receiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            // A missing extra reads as -1, and a missing string as null.
            val type = intent.getIntExtra("type", -1)
            val arg0 = intent.getIntExtra("intArg0", -1)
            val arg1 = intent.getIntExtra("intArg1", -1)
            val arg2 = intent.getIntExtra("intArg2", -1)
            val path = intent.getStringExtra("strArg0")
            intent.getStringExtra("strArg1")
            // Only the photo-written message (CALLBACK_SAVE_DONE) gets through while paused, so a
            // save that finishes in the background still reaches the media store; all other engine
            // messages are dropped until onResume.
            if (!isReady && type != PhotoEngine.CALLBACK_SAVE_DONE) {
                Log.w(TAG, "onReceive: Not ready")
                return
            }
            when (type) {
                // Photo loaded
                PhotoEngine.CALLBACK_IMAGE_READY -> {
                    // arg1 == 0 reports an unreadable input and arg2 == 0 reports no face.
                    // Otherwise arg0 x arg1 is the preview size, so 1080 and 1920 give a 1080x1920
                    // previewSize.
                    when {
                        arg1 == 0 -> {
                            Log.e(TAG, "Cannot open input file")
                            showMessageWithTag(openErrorTag, R.string.msg_err_file_open_photo)
                            logError("error opening photo")
                        }
                        arg2 == 0 -> {
                            Log.e(TAG, "No face detected")
                            showMessageWithTag(openErrorTag, R.string.msg_err_face_photo)
                        }
                        else -> {
                            // A non-null previewSize enables the touch listener and the aspect
                            // ratio used for pan clamping.
                            previewSize = Size(arg0, arg1)
                            engine.requestRenderCallback()
                            glView.requestRender()
                        }
                    }
                }
                PhotoEngine.CALLBACK_RENDER_READY -> {
                    setProgressVisible(false)
                }
                // Photo written by the engine
                PhotoEngine.CALLBACK_SAVE_DONE -> {
                    MediaUtils.checkMainThread()
                    // A GL error is only logged, and the save still goes on.
                    if (arg0 != GLES20.GL_NO_ERROR) {
                        logError("opengl error " + arg0 + " saving photo ")
                    }
                    userData.incrementSaves()
                    val size = previewSize
                    logEvent("media", "PHOTO " + size?.width + "x" + size?.height + " " + selectedIndex)
                    // Storing the JPEG runs off the UI thread; the result is posted
                    // back because onPhotoSaved touches views.
                    thread(block = SavePhotoTask(this@PhotoActivity, path!!))
                }
            }
        }
    }


    // Copies the rendered photo into the media store; null when it could not be saved
    private fun saveFile(fileSpec: String?): Uri? {
        val resolver = contentResolver
        val dt = Date()
        val fileFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        val dtStr = fileFormat.format(dt)
        val filename = String.format("%s.jpg", dtStr)
        val image = BitmapFactory.decodeFile(fileSpec) ?: return null
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        return try {
            resolver.openOutputStream(uri).use { os ->
                image.compress(Bitmap.CompressFormat.JPEG, 90, os)
            }
            uri
        } catch (e: IOException) {
            null
        }
    }

      /**
       * Gestures are handled only after an image has loaded and while no spinner is up. Every
       * event is consumed because onTouch always returns true.
       */
      val touchListener: View.OnTouchListener = object : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (previewSize != null && !isSaving) {
                scaleDetector.onTouchEvent(event)
                val x = event.x
                val y = event.y
                // Each gesture starts from a copy of the committed state, so moves never change
                // panZoom until the finger lifts.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    scaling = false
                    startX = x
                    startY = y
                    pendingPanZoom = PanZoom(panZoom)
                } else {
                    val pz = pendingPanZoom
                    // On lift the pending state is committed, and panZoom and pendingPanZoom are
                    // then the same object until the next ACTION_DOWN. A scale under 1 snaps to 1
                    // and animates over (1 - scale) * 1000 ms, so 0.9 takes 100 ms.
                    if (event.action == MotionEvent.ACTION_UP && pz != null) {
                        val scale = pz.scale
                        panZoom = pendingPanZoom!!
                        if (scale < 1) {
                            val preScale = scale
                            val postScale = 1f
                            panZoom.scale = postScale
                            val anim: Animation = ZoomAnimation(preScale, postScale, this@PhotoActivity)
                            val duration = ((postScale - preScale) * 10f * 100f).toInt()
                            anim.duration = duration.toLong()
                            anim.setAnimationListener(PanZoomAnimationListener(PhotoEngine.get(null), postScale))
                            glView.startAnimation(anim)
                        }
                    } else if (event.action == MotionEvent.ACTION_MOVE) {
                        // Once a pinch is seen, panning stays off until the next ACTION_DOWN.
                        if (!scaling && scaleDetector.isInProgress) {
                            scaling = true
                        }
                        if (!scaling && pendingPanZoom != null) {
                            // Pan is the committed offset plus the finger's travel since
                            // ACTION_DOWN.
                            pendingPanZoom?.panX = x - startX + panZoom.panX
                            pendingPanZoom?.panY = y - startY + panZoom.panY
                            applyPanZoom()
                        }
                    }
                }
                glView.requestRender()
            }
            return true
        }

        // Per-gesture state, reset on each ACTION_DOWN.
        private var startX = 0f
        private var startY = 0f
        private var scaling = false
    }

    /**
     * Needs pendingPanZoom and previewSize to be non-null. Example: a 1000x2000 view with a
     * 1080x1920 image gives arImage 0.5625 > arView 0.5, so hFit is about 1777.8. At scale 1.5,
     * overflowX is 250 and overflowY is about 333.3, so panX is clamped to ±250.
     */
    private fun applyPanZoom() {
        pendingPanZoom!!.apply {
            scale = scale.coerceIn(MIN_SCALE, MAX_SCALE)
            // At or below scale 1 the image fits the view, so pan is reset to centre.
            if (scale <= 1) {
                panX = 0f
                panY = 0f
            } else {
                val arImage = previewSize!!.width.toFloat() / previewSize!!.height.toFloat()
                val w = glView.width.toFloat()
                val h = glView.height.toFloat()
                var wFit = w
                var hFit = h
                val arView = w / h
                if (arImage > arView) {
                    hFit = w / arImage
                } else {
                    wFit = h * arImage
                }
                // Overflow is half of how far the scaled, fitted image exceeds the view on that
                // axis. Zero or less leaves no room to pan.
                val overflowX: Float = (scale * wFit - w) / 2
                val overflowY: Float = (scale * hFit - h) / 2
                panX = if (overflowX <= 0) 0f else panX.coerceIn(-overflowX, overflowX)
                panY = if (overflowY <= 0) 0f else panY.coerceIn(-overflowY, overflowY)
            }
            engine.setPanAndZoom(panX, panY, scale)
        }
    }

    /**
     * Holds scale and pan offsets in view pixels. The copy constructor snapshots committed state
     * for a gesture.
     */
    class PanZoom {
        var scale = 1f
        var panX = 0f
        var panY = 0f

        constructor() {}

        constructor(panZoom: PanZoom) {
            scale = 1f
            panX = panZoom.panX
            panY = panZoom.panY
            scale = panZoom.scale
        }
    }

    private val scaleListener: ScaleGestureDetector.OnScaleGestureListener = object : ScaleGestureDetector.OnScaleGestureListener {
        // Returning false keeps the detector from updating its previous span, so scaleFactor stays
        // relative to the start of the pinch and is multiplied by the committed scale. Example: at
        // 1.2 committed, a 1.5x pinch gives 1.8, and a 2x pinch gives 2.4, which is clamped to
        // 2.0.
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            pendingPanZoom?.apply {
                scale = detector.scaleFactor * panZoom.scale
                applyPanZoom()
            }
            return false
        }

        // Returning true lets the detector go on to deliver onScale calls.
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
        }
    }

    lateinit var scaleDetector: ScaleGestureDetector
    /**
     * Null until the first ACTION_DOWN.
     */
    private var pendingPanZoom: PanZoom? = null
    private var isReady = false
    private var isSaving = false
    private val TAG = "PhotoActivity"
    private val saveErrorTag = "saveError"
    private val openErrorTag = "openError"
    lateinit var glView: GlView
    private val effectName = "faceWarp"
    lateinit var engine: PhotoEngine
    private lateinit var renderer: PhotoRenderer
    /**
     * Null until CALLBACK_IMAGE_READY arrives with valid values.
     */
    var previewSize: Size? = null
    lateinit var bBack: Button
    lateinit var bSave: Button
    lateinit var progressBar: ProgressBar
    private var panZoom: PanZoom = PanZoom()

    companion object {
        // A minimum below 1 lets a pinch shrink the image slightly, and ACTION_UP then animates it
        // back to 1.
        private const val MIN_SCALE = 0.9f
        private const val MAX_SCALE = 2.0f
    }
}
