/*
 * Runs a camera screen that chooses a camera backend, feeds its preview into a GL renderer and
 * engine, and captures photos or videos at a chosen aspect ratio. onCreate restores the aspect
 * indexes, media type, effect index and camera facing from the saved bundle or from the "camPrefs"
 * preferences, then builds the views, engine, renderer and camera source. onResume checks
 * permissions before starting the sensor, engine and renderer, and onPause tears them down again.
 * Camera and renderer callbacks hand their work either to the GL thread through glView.queueEvent
 * or to the UI through handler posts. previewReady gates user input until onCameraSelected has
 * configured the engine, and recording marks a capture in progress.
 */
package com.pridatix.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import app.media.BaseActivity
import app.media.Camera1Source
import app.media.Camera2Preview
import app.media.CameraSource
import app.media.CamThumbClickListener
import app.media.MediaUtils
import app.media.RecordingStopTask
import app.media.RecordingTimeUpdater
import app.media.RendererStateUpdate
import app.media.RenderRequest
import app.media.ResetTask
import app.media.StateStarter
import app.media.StopRecordingTask
import app.media.SurfaceAttachTask
import app.media.VideoConfigTask
import app.media.VideoRecordRenderer

import com.pridatix.facewarp.R

import java.io.File

import kotlin.math.roundToInt

class CamActivity : BaseActivity(), CameraSource.CameraListener, VideoRecordRenderer.RendererListener, SurfaceTexture.OnFrameAvailableListener, SensorEventListener {
    @JvmField val TAG = "CamActivity"
    /**
     * Delay in ms before the RenderRequest that onFrameAvailable posts after each frame.
     */
    private val frameIntervalMs = 30L

    /**
     * These request codes are also the keys of permRequestCounts.
     */
    private val CAM_PERM_REQ = 101
    private val AUDIO_PERM_REQ = 102
    /**
     * On Android 10 (Q) and later only the camera permission is requested; older versions also ask
     * for external storage write access.
     */
    private val camPerms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        arrayOf(Manifest.permission.CAMERA)
    } else {
        arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
    private var audioPerms = arrayOf(Manifest.permission.RECORD_AUDIO)
    /**
     * Counts requests per permission group in this activity instance; once a group reaches three,
     * the error dialog is shown instead of asking again.
     */
    private val permRequestCounts = mutableMapOf(CAM_PERM_REQ to 0, AUDIO_PERM_REQ to 0)

    /**
     * onMessageDismissed compares tags with ===, so it relies on these same string instances being
     * passed back.
     */
    private val DLG_PERM_EXPLAIN = "dlgPermExplain"
    private val DLG_PERM_ERROR = "dlgPermError"

    /**
     * These three arrays run in parallel and are indexed by photoAspectIndex or videoAspectIndex.
     * aspectFactors holds height per width, so index 0 gives 4/3 and a 1080-wide buffer becomes
     * 1440 tall in onCameraSelected.
     */
    private val aspectRatios = arrayOf("3:4", "9:16", "1:1")
    private val aspectFactors = arrayOf(1.0f * 4 / 3, 16.0f / 9, 1.0f)

    private val aspectIcons = arrayOf(
        R.drawable.ic_controls_3_4,
        R.drawable.ic_controls_9_16,
        R.drawable.ic_controls_1_1
    )

    lateinit var engine: Engine

    lateinit var glView: GlView
    private lateinit var renderer: VideoRecordRenderer

    lateinit var camera: CameraSource
    /**
     * Index into the camera source's cameras; the camera button cycles it and onCameraSelected
     * overwrites it.
     */
    private var cameraIndex = 0

    /**
     * Photo and video keep separate aspect indexes, so switching media type brings back that
     * type's own ratio.
     */
    @JvmField var photoAspectIndex = DEFAULT_ASPECT
    @JvmField var videoAspectIndex = DEFAULT_ASPECT

    private lateinit var aspectButton: Button
    private lateinit var cameraButton: Button
    private lateinit var shootButton: Button
    private lateinit var shootVideoView: ImageView
    private lateinit var photoButton: Button
    private lateinit var videoButton: Button
    lateinit var recView: View
    lateinit var recText: TextView
    lateinit var recImage: ImageView
    private lateinit var recAnimation: Animation

    /**
     * Wall-clock time in ms, set in onShootPressed when a video starts.
     */
    @JvmField var recStartTime = 0L
    /**
     * Counts frames while a video records; every fifth frame posts a time update.
     */
    private var frameCounter = 0

    @JvmField var mediaType = TYPE_PHOTO
    /**
     * Set when a capture is queued; while true, the aspect, camera and media type buttons are
     * ignored and a photo shot is not started again.
     */
    @JvmField var recording = false
    /**
     * False until onCameraSelected finishes; clicks and volume keys do nothing until then.
     */
    private var previewReady = false
    /**
     * Lets the interstitial ad show on the first successful resume, and again after openSavedMedia
     * resets it.
     */
    private var firstResume = true

    @JvmField var sensorActive = false
    /**
     * Null until the first accelerometer event, then records whether the device's natural
     * orientation is landscape.
     */
    private var landscapeDevice: Boolean? = null
    /**
     * Current holding orientation from the accelerometer, passed to the engine and to each
     * capture.
     */
    private var landscape = false

    private lateinit var sensorManager: SensorManager
    private lateinit var accelerometer: Sensor

    private lateinit var winSizeText: TextView
    private lateinit var imgSizeText: TextView
    private lateinit var bufSizeText: TextView

    private lateinit var camPrefs: SharedPreferences


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        camPrefs = getSharedPreferences("camPrefs", Context.MODE_PRIVATE)
        val facing: Boolean
        // A saved bundle takes precedence over stored preferences; the preference defaults are
        // aspect 0, photo mode, effect 0 and the front camera.
        if (savedInstanceState != null) {
            photoAspectIndex = savedInstanceState.getInt("photoAspect")
            videoAspectIndex = savedInstanceState.getInt("videoAspect")
            mediaType = savedInstanceState.getInt("mediaType")
            selectedIndex = savedInstanceState.getInt("fx")
            facing = savedInstanceState.getBoolean("useFront")
        } else {
            photoAspectIndex = camPrefs.getInt("photoAspect", 0)
            videoAspectIndex = camPrefs.getInt("videoAspect", 0)
            mediaType = camPrefs.getInt("mediaType", TYPE_PHOTO)
            selectedIndex = camPrefs.getInt("fx", 0)
            facing = camPrefs.getBoolean("useFront", true)
        }

        setContentView(R.layout.activity_cam)

        aspectButton = bindButton(R.id.aspect)
        cameraButton = bindButton(R.id.camera)
        shootButton = bindButton(R.id.shoot)
        aspectButton = bindButton(R.id.aspect)
        shootVideoView = findViewById(R.id.shoot_video)
        shootVideoView.visibility = if (mediaType == TYPE_VIDEO) View.VISIBLE else View.GONE
        photoButton = bindButton(R.id.photo)
        videoButton = bindButton(R.id.video)
        photoButton.isSelected = mediaType == TYPE_PHOTO
        videoButton.isSelected = !photoButton.isSelected

        recView = findViewById(R.id.recording_view)
        recText = findViewById(R.id.recording_text)
        recImage = findViewById(R.id.recording_image)
        // Blinking recording marker: after a 500 ms offset it fades from opaque to clear over 100
        // ms and reverses without end.
        recAnimation = AlphaAnimation(1.0f, 0.0f).apply {
            startOffset = 500L
            duration = 100L
            interpolator = LinearInterpolator()
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        }

        winSizeText = findViewById(R.id.win_size)
        imgSizeText = findViewById(R.id.img_size)
        bufSizeText = findViewById(R.id.buf_size)

        engine = Engine.get(this)
        // The engine starts in mode 0 and portrait with the restored effect index; onSensorChanged
        // changes the landscape flag later.
        engine.setMode(0)
        engine.setLandscape(false)
        engine.setArgs(selectedIndex, 0)

        glView = findViewById(R.id.glview)
        renderer = VideoRecordRenderer(this, glView)
        glView.setupRenderer(renderer)

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometer = getSensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        // Shorter screen side, e.g. 1080 on a 1080x2340 display, given to the camera as its
        // maximum height.
        val deviceMaxHeight = Integer.min(displayMetrics.heightPixels, displayMetrics.widthPixels)

        val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Only the first camera id is probed. A LEGACY level, an empty camera list or a
        // CameraAccessException selects Camera1Source; any other level selects Camera2Preview.
        val hwLevel = try {
            val camIds = manager.cameraIdList
            if (camIds.isNotEmpty()) {
                val chars = manager.getCameraCharacteristics(camIds[0])
                chars.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)!!
            } else {
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
            }
        } catch (e: CameraAccessException) {
            Log.e("Camera2", "getHwLevel", e)
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
        }
        val camera1 = hwLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY

        camera = if (camera1) Camera1Source(this) else Camera2Preview(this)
        camera.listener = this
        camera.maxHeight = deviceMaxHeight
        // Picks the first camera whose facing matches the restored preference; if none matches,
        // selectedCamera keeps the value the source already had.
        for (i in 0 until camera.cameraOptions.size) {
            if (camera.cameraOptions[i].frontFacing == facing) {
                camera.selectedCamera = i
                break
            }
        }

        // Sets the GL view's dimension ratio, the aspect icon and the bottom constraint for the
        // current media type, as applyAspect does later, but without a preview restart.
        val aspectIndex = if (mediaType == TYPE_VIDEO) videoAspectIndex else photoAspectIndex
        val layoutParams = glView.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.dimensionRatio = aspectRatios[aspectIndex]
        getAspectButton().setBackgroundResource(aspectIcons[aspectIndex])
        updateConstraints(aspectIndex)

        populateThumbMenu()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stores the same five values that onSaveInstanceState writes, so the next fresh launch
        // starts where this one ended; apply() writes asynchronously.
        with (camPrefs.edit()) {
            putInt("photoAspect", photoAspectIndex)
            putInt("videoAspect", videoAspectIndex)
            putInt("mediaType", mediaType)
            putInt("fx", selectedIndex)
            putBoolean("useFront", camera.isFrontFacing())
            apply()
        }
    }

    override fun onPause() {
        sensorActive = false
        // surfaceReady is cleared before ResetTask is queued, and the loop then polls every 10 ms
        // until it becomes true again, so the UI thread blocks for up to 4.5 s.
        renderer.surfaceReady = false

        val pauseTask = ResetTask(renderer)
        renderer.glView.queueEvent(pauseTask)

        var n = 0L
        while (!renderer.surfaceReady) {
            try {
                Thread.sleep(10)
            } catch (e: InterruptedException) {
            }
            n += 10L
            if (n >= 4500L) break   // give up after 4.5 s
        }

        if (!renderer.surfaceReady) {
            Log.e("CamRenderer", "Renderer did not pause")
        }

        // Teardown runs after super.onPause: keep-screen-on and the accelerometer listener are
        // dropped, the engine is marked not ready and one more render is requested, then the
        // camera is released and the GL view and engine are paused.
        super.onPause()

        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        getSensorManager().unregisterListener(this)

        engine.setReady(false)
        glView.requestRender()
        camera.release()
        glView.onPause()
        engine.pause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Permissions are checked again in onResume()
    }

    override fun onResume() {
        super.onResume()
        previewReady = false

        // Without camera permissions nothing starts. After three requests the error dialog shows,
        // and its dismissal finishes the activity. If the system wants a rationale, the
        // explanation dialog shows and the request is made when it is dismissed. Otherwise
        // permissions are requested and counted. The return leaves the preview stopped until a
        // later onResume passes this check.
        if (!hasCameraPermissions()) {
            val reqType = CAM_PERM_REQ
            val requests = permRequestCounts[reqType]!!
            when {
                requests >= 3 -> {
                    showMessageDialog(DLG_PERM_ERROR, R.string.msg_err_perm_error_cam_start)
                }
                shouldShowRationale(camPerms) -> {
                    val msg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        R.string.msg_err_perm_explain_cam_start
                    else
                        R.string.msg_err_perm_explain_cam_start_old
                    showMessageWithTag(DLG_PERM_EXPLAIN, msg)
                }
                else -> {
                    ActivityCompat.requestPermissions(this, camPerms, reqType)
                    permRequestCounts[reqType] = requests + 1
                }
            }
            return
        }

        sensorActive = true

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        getSensorManager().registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)

        // The engine and GL view resume before StateStarter is queued on the renderer.
        engine.resume()
        glView.onResume()
        val startTask = StateStarter(renderer)
        renderer.glView.queueEvent(startTask)

        // The ad shows only when no camera permission request has been made in this instance and
        // firstResume is set.
        val prev = permRequestCounts[CAM_PERM_REQ]
        if (prev != null && prev == 0 && firstResume)
            showInterstitialAd()
        firstResume = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The keys match those onCreate reads back from the bundle.
        outState.putInt("photoAspect", photoAspectIndex)
        outState.putInt("videoAspect", videoAspectIndex)
        outState.putInt("mediaType", mediaType)
        outState.putInt("fx", selectedIndex)
        outState.putBoolean("useFront", camera.isFrontFacing())
    }

    /**
     * Logs the camera state and error code to logcat and through logError; no recovery is
     * attempted here.
     */
    override fun onCameraError(error: Int) {
        val cameraState = camera.state
        Log.e(TAG, "Camera $cameraState error $error")
        logError("camera $cameraState $error")
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return

        val ax = event.values[0]
        val ay = event.values[1]

        // Natural orientation is worked out once: landscape if the display is at rotation 0 or 180
        // with width ≥ height, or at 90 or 270 with width ≤ height. A tablet at ROTATION_0 showing
        // 2560x1600 counts as landscape.
        if (landscapeDevice == null) {
            val rotation = windowManager.defaultDisplay.rotation
            val width = displayMetrics.widthPixels
            val height = displayMetrics.heightPixels
            landscapeDevice = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                width >= height || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                width <= height
            if (landscapeDevice == true) {
                logEvent("info", "is landscape device")
            }
        }

        // On a portrait-natural device the phone is portrait only when y acceleration exceeds 1.0
        // and also exceeds x. Upright (ay≈9.8, ax≈0) gives portrait; on its side (ax≈9.8, ay≈0) or
        // upside down (ay negative) gives landscape. Landscape-natural devices test the x axis
        // instead.
        val prevLandscape = landscape
        if (landscapeDevice!!) {
            landscape = !(ax > 1.0 && ax > ay)
        } else {
            landscape = !(ay > 1.0 && ay > ax)
        }

        // The engine is told only when the orientation actually changes.
        if (prevLandscape != landscape) {
            engine.setLandscape(landscape)
        }
    }

    /**
     * Thumbnail clicks go to a CamThumbClickListener that holds this activity.
     */
    override val clickHandler: View.OnClickListener = CamThumbClickListener(this)

    override fun onMessageDismissed(tag: String) {
        val hasPerms = hasCameraPermissions()
        when {
            // The error dialog finishes the activity only if the camera permission is still
            // missing when it closes.
            tag === DLG_PERM_ERROR -> {
                if (!hasPerms) finish()
            }
            // The explanation dialog is used for both groups, so the camera permission check
            // decides which group to request; the request is counted as in onResume.
            tag === DLG_PERM_EXPLAIN -> {
                val reqType = if (!hasPerms) CAM_PERM_REQ else AUDIO_PERM_REQ
                val perms = if (!hasPerms) camPerms else audioPerms
                ActivityCompat.requestPermissions(this, perms, reqType)
                permRequestCounts[reqType] = permRequestCounts[reqType]!! + 1
            }
        }
    }

    override fun onClick(v: View?) {
        // Input is ignored until the preview is ready. The shoot button is handled even while
        // recording, so a second press can stop a video.
        if (!previewReady) return

        if (v == shootButton) {
            onShootPressed()
        }

        if (!recording) {
            if (v == getAspectButton()) {
                // Advances the aspect index of the current media type and wraps from 2 back to 0.
                val aspectIndex = if (mediaType == TYPE_VIDEO) {
                    if (++videoAspectIndex >= aspectRatios.size) videoAspectIndex = 0
                    videoAspectIndex
                } else {
                    if (++photoAspectIndex >= aspectRatios.size) photoAspectIndex = 0
                    photoAspectIndex
                }
                applyAspect(aspectIndex)
            } else if (v == cameraButton) {
                // Cycles through the cameras, e.g. 0→1→0 with two, and restartPreview applies the
                // new index.
                if (++cameraIndex >= camera.getCameraCount()) cameraIndex = 0
                restartPreview()
            } else if (v == getPhotoButton()) {
                setMediaType(TYPE_PHOTO)
            } else if (v == getVideoButton()) {
                setMediaType(TYPE_VIDEO)
            }
        }
    }

    override fun onPreviewStarted() {
    }

    override fun onPreviewSizeChosen(size: Size) {
    }

    override fun onCameraSelected(cameraIndex: Int) {
        this.cameraIndex = cameraIndex
        // A sensor orientation of 270 or 180 maps to engine rotation 270; any other value, e.g. 90
        // or 0, maps to 90.
        val rotation = if (camera.cameraOptions[camera.selectedCamera].orientation == 270 ||
                           camera.cameraOptions[camera.selectedCamera].orientation == 180) {
            270
        } else {
            90
        }
        val flipped = camera.isFrontFacing()
        val imgSize = camera.previewSize
        imgSizeText.text = "${imgSize.width} x ${imgSize.height}"
        camera.recordSize?.let { bufSizeText.text = "${it.width} x ${it.height}" }

        engine.setPreview(imgSize.width, imgSize.height, rotation, flipped)

        // The buffer width is the preview height: a 1920x1080 preview at 3:4 gives width 1080 and
        // height round(1.333×1080) = 1440.
        val width = imgSize.height
        val aspectIndex = if (mediaType == TYPE_VIDEO) videoAspectIndex else photoAspectIndex
        val height = (aspectFactors[aspectIndex] * width).roundToInt()
        // VideoConfigTask is queued before the engine is marked ready and previewReady enables
        // input.
        renderer.glView.queueEvent(VideoConfigTask(renderer, width, height))
        engine.setReady(true)
        previewReady = true
    }

    override fun onSurfaceReady(st: SurfaceTexture) {
        // The surface attach is posted through handler instead of running inside this callback.
        val attachTask = SurfaceAttachTask(this, st)
        handler.post(attachTask)
    }

    override fun onFrameAvailable(st: SurfaceTexture) {
        // During video recording every fifth frame (5, 10, 15…) posts RecordingTimeUpdater; every
        // frame, recording or not, posts a RenderRequest 30 ms later.
        if (recording) {
            if (mediaType == TYPE_VIDEO && ++frameCounter % 5 == 0) {
                handler.post(RecordingTimeUpdater(this))
            }
        }
        handler.postDelayed(RenderRequest(this), frameIntervalMs)
    }

    override fun onMediaSaved(type: Int, path: String, landscape: Boolean, msec: Int) {
        // The saved path, orientation and duration go to RecordingStopTask through handler.
        handler.post(RecordingStopTask(this, type, path, landscape, msec))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Volume keys act as the shutter once the preview is ready, and are always consumed, so
        // they never change the volume on this screen.
        return if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (previewReady) {
                onShootPressed()
            }
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Updates the constraint, dimension ratio and icon, then restarts the preview so the camera
     * uses the new index as its format.
     */
    fun applyAspect(aspectIndex: Int) {
        updateConstraints(aspectIndex)
        val layoutParams = glView.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.dimensionRatio = aspectRatios[aspectIndex]
        glView.requestLayout()

        getAspectButton().setBackgroundResource(aspectIcons[aspectIndex])
        restartPreview()
    }

    fun updateConstraints(aspectIndex: Int) {
        // 9:16 (index 1) anchors the GL view's bottom to the top of thumb_menu_box; other ratios
        // anchor it to control_box. The set is cloned from the current layout, so only this
        // connection changes.
        val boxId = if (aspectIndex == 1)
            R.id.thumb_menu_box
        else
            R.id.control_box

        val layout = findViewById<ConstraintLayout>(R.id.cam_outer_container)
        val set = ConstraintSet().apply {
            clone(layout)
            connect(R.id.glview, ConstraintSet.BOTTOM, boxId, ConstraintSet.TOP, 0)
        }
        set.applyTo(layout)
    }

    fun onShootPressed() {
        if (mediaType == TYPE_VIDEO) {
            // A second press while recording queues StopRecordingTask on the GL thread; the UI reset
            // happens in the task posted from onMediaSaved.
            if (recording) {
                renderer.glView.queueEvent(StopRecordingTask(renderer))
            } else {
                // Without audio permission the same three-step handling as for the camera applies,
                // and the method returns without recording.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    val reqType = AUDIO_PERM_REQ
                    val requests = permRequestCounts[reqType]!!
                    when {
                        requests >= 3 -> {
                            showMessageDialog(DLG_PERM_ERROR, R.string.msg_err_perm_error_cam_audio)
                        }
                        shouldShowRationale(audioPerms) -> {
                            val msg = R.string.msg_err_perm_explain_cam_audio
                            showMessageWithTag(DLG_PERM_EXPLAIN, msg)
                        }
                        else -> {
                            ActivityCompat.requestPermissions(this, audioPerms, reqType)
                            permRequestCounts[reqType] = requests + 1
                        }
                    }
                    return
                }
                // The old temp file is deleted before the capture is queued; the landscape flag is
                // taken at the moment of the press.
                val path = MediaUtils.getTempMediaPath(this, "recorded.mp4")
                File(path).delete()
                renderer.glView.queueEvent(RendererStateUpdate(renderer, TYPE_VIDEO, path, landscape))
                getShootVideoView().isSelected = true
                recStartTime = System.currentTimeMillis()
                frameCounter = 0
                // The label starts at "00:00 / 03:00": elapsed time over a fixed 03:00 total.
                val text = String.format("%02d:%02d", 3L, 0L)
                recText.text = "00:00 / $text"
                recView.visibility = View.VISIBLE
                recImage.startAnimation(getRecAnimation())
                recording = true
            }
        } else if (!recording) {
            // A photo is queued only when no capture is running, and recording then blocks further
            // shots and the other buttons.
            val path = MediaUtils.getTempMediaPath(this, "recorded.jpg")
            File(path).delete()
            renderer.glView.queueEvent(RendererStateUpdate(renderer, TYPE_PHOTO, path, landscape))
            recording = true
        }
    }

    fun getPhotoButton(): Button {
        return photoButton
    }

    fun getAspectButton(): Button {
        return aspectButton
    }

    fun getShootVideoView(): ImageView {
        return shootVideoView
    }

    fun getRecAnimation(): Animation {
        return recAnimation
    }

    fun getVideoButton(): Button {
        return videoButton
    }

    fun getSensorManager(): SensorManager {
        return sensorManager
    }

    fun hasCameraPermissions(): Boolean {
        // True only when every entry of camPerms is granted; on Q and later that is just CAMERA.
        return camPerms.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
    }

    fun shouldShowRationale(perms: Array<String>): Boolean {
        // True if any permission in the array needs a rationale.
        return perms.any { shouldShowRequestPermissionRationale(it) }
    }

    fun setMediaType(type: Int) {
        // Does nothing for the current type; otherwise it updates the selection and overlay and
        // applies that type's stored aspect, which restarts the preview.
        if (type == mediaType) return
        mediaType = type
        getPhotoButton().isSelected = type == TYPE_PHOTO
        getVideoButton().isSelected = !getPhotoButton().isSelected
        getShootVideoView().visibility = if (getVideoButton().isSelected) View.VISIBLE else View.GONE
        applyAspect(if (type == TYPE_VIDEO) videoAspectIndex else photoAspectIndex)
    }

    fun restartPreview() {
        // Input and engine are disabled first, and previewReady stays false until onCameraSelected
        // runs again. The preview texture is read before release so the preview can restart on the
        // same texture with the chosen camera and format.
        previewReady = false
        engine.setReady(false)
        glView.requestRender()

        val aspectIndex = if (mediaType == TYPE_VIDEO) videoAspectIndex else photoAspectIndex
        camera.selectedCamera = cameraIndex
        camera.formatIndex = aspectIndex
        val st = camera.previewTexture
        camera.release()
        camera.startPreview(st, camera.formatIndex)
    }

    fun openSavedMedia(type: Int, uri: Uri?, mediaPath: String, landscape: Boolean, msec: Int) {
        val aspectIndex = if (type == TYPE_PHOTO) photoAspectIndex else videoAspectIndex
        val finalUri = uri ?: run {
            val kind = if (type == TYPE_PHOTO) "photo" else "video"
            logError("camera $kind save uri is null")
            Uri.parse("content://")
        }

        val activityClass: Class<out Activity>
        val dataKey: String
        val dataVal: String

        // Video opens SavedVideoActivity and deletes the temp file; photo opens SavedPhotoActivity
        // and passes the temp file as previewPath, so that file is kept.
        if (type == TYPE_VIDEO) {
            activityClass = SavedVideoActivity::class.java
            dataKey = "uri"
            dataVal = finalUri.toString()
            File(mediaPath).delete()
        } else {
            activityClass = SavedPhotoActivity::class.java
            dataKey = "previewPath"
            dataVal = mediaPath
        }
        val i = Intent(this, activityClass)
        val b = Bundle()
        // For video, dataKey is also "uri", so the next putString writes the same value again.
        b.putString("uri", finalUri.toString())
        b.putString(dataKey, dataVal)
        i.putExtras(b)
        startActivity(i)

        userData.incrementSaves()

        val cameraState = camera.state
        val fxIndex = selectedIndex
        val front = camera.isFrontFacing()
        val ratioIndex = aspectIndex
        val previewSize = camera.previewSize
        // Landscape swaps the sides: a 1920x1080 preview gives w=1080 and h=1920, logged as
        // "1920x1080"; in portrait it is logged as "1080x1920". The duration is logged in whole
        // seconds, e.g. 12500 ms becomes 12.
        val w = if (landscape) previewSize.height else previewSize.width
        val h = if (landscape) previewSize.width else previewSize.height

        logEvent("media", "CAM $cameraState $front ${h}x$w $ratioIndex $fxIndex $type " + (msec / 1000))

        // Lets the next resume show the ad again.
        firstResume = true
    }

    companion object {
        const val DEFAULT_ASPECT = 0  /* 3:4 */
        /**
         * Values of mediaType and of the type passed to the save and open methods.
         */
        private const val TYPE_PHOTO = 0
        private const val TYPE_VIDEO = 1
    }

}
