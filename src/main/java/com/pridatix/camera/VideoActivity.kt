/*
 * Runs a video trim-and-filter editor. A background thread reads the clip's metadata and works out
 * the thumbnail-strip geometry, then posts tasks to the main thread; those tasks start an
 * ExoPlayer that decodes into an ImageReader, whose frames feed the engine drawn in a GL view.
 * Scrolling the thumbnail strip, dragging either trim bar or dragging the playhead converts pixels
 * to milliseconds through msPerPixel and scrollOffset, and each of these seeks the paused player.
 * Saving releases the player, sets up the shared VideoEncoder's extractor and codecs under its
 * lock, and starts its three worker threads; completion returns through onStatus and finishSave.
 * The saving state is written to the instance bundle, so an encode still running can be picked up
 * again after the activity is recreated.
 */
package com.pridatix.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.AudioManager
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import app.media.BaseActivity
import app.media.BitmapCache
import app.media.EngineRenderer
import app.media.MediaUtils
import app.media.NoFramesTask
import app.media.ProgressUpdateTask
import app.media.SaveFinishedTask
import app.media.SavingDialog
import app.media.TimeFormat
import app.media.TrimThumbAdapter
import app.media.VideoEncoder
import app.media.VideoFrameListener
import app.media.VideoInfo
import app.media.VideoInfoSetTask
import app.media.VideoLoadTask
import app.media.VideoSavedCallback
import app.media.VideoThumbClickListener
import app.media.VideoTooShortTask

import com.pridatix.facewarp.R

import java.io.File
import java.io.IOException
import java.util.concurrent.Semaphore

import kotlin.concurrent.thread
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Receives progress and status callbacks as the encoder's listener, and cancel requests as the
 * saving dialog's listener.
 */
class VideoActivity : BaseActivity(),
                      VideoEncoder.Listener, SavingDialog.SavingListener {

   /**
    * Wall-clock start of the current save; onSaveInstanceState stores it and onCreate restores it.
    */
   private var saveStartMillis: Long = 0
   /**
    * True from the start of a save until resetEditor. While it is set, onPause and onResume leave
    * the engine and GL view alone. It is also persisted, so onCreate can tell that an encode was
    * running.
    */
   private var isSaving = false
   /**
    * Set together with the player's playWhenReady by onClick and pausePlayback; being volatile
    * makes the main thread's writes visible to other threads.
    */
   @Volatile @JvmField var isPlaying = false
   lateinit var videoUri: Uri
   @Volatile @JvmField var seekPending: Boolean = false
   lateinit var engine: Engine

   lateinit var glView: GlView
   private var glRenderer: EngineRenderer? = null

   lateinit var bPlay: Button
   lateinit var bMute: Button
   lateinit var bSave: Button
   lateinit var bBack: Button
   lateinit var progress: ProgressBar

   lateinit var dbgWinSize: TextView
   lateinit var dbgImgSize: TextView
   lateinit var dbgImgRot: TextView

   @JvmField var videoInfo: VideoInfo? = null
   private var frameReader: ImageReader? = null
   private var backgroundThread: HandlerThread? = null
   private var backgroundHandler: Handler? = null
   @JvmField var mediaSource: MediaItem? = null
   @JvmField var player: ExoPlayer? = null
   private var encoder: VideoEncoder? = null
   var muted: Boolean = false
   private var muteLocked: Boolean = false
   /**
    * Last player position in ms. releasePlayer stores it so that startPlayer can seek back to the
    * same frame after a pause or resume.
    */
   @Volatile @JvmField var playPosition: Long = 0
   /**
    * Integer division gives 33 ms, which sets the polling period of positionUpdater.
    */
   private val frameIntervalMs = 1000L / 30L // 30 fps

   lateinit var trimView: RecyclerView
   lateinit var trimViewLayoutManager: LinearLayoutManager
   lateinit var trimViewAdapter: TrimThumbAdapter
   lateinit var trimViewCover: View
   lateinit var trimViewCache: BitmapCache
   lateinit var infoStartTime: TextView
   lateinit var infoEndTime: TextView
   lateinit var infoDuration: TextView
   private var scrollOffset: Int = 0  // Amount of pixels scrolled left so far
   @JvmField var thumbTimes: MutableList<Long> = mutableListOf()

   lateinit var leftTrim: View
   lateinit var rightTrim: View
   /**
    * Pixel margin on each side of the strip, taken from a dimension resource. Each trim bar's
    * width includes this margin.
    */
   private var trimMargin: Int = 0
   /**
    * Usable strip width: the shorter display side minus both margins. For example, 1080 − 2×24 =
    * 1032 px.
    */
   private var trimWidth: Int = 0

   private var maxDurationMs: Long = 0  // Maximum allowed duration in millis
   private var trimPixelSpan: Long = 0    // Trim max width(pixels) spanning maxDuration
   private var msPerPixel: Float? = null  // msecs per one pixel
   private var pixelStep: Int? = null     // Duration step is minimum drag distance

   lateinit var playheadBox: View
   lateinit var playhead: View

   /**
    * Trim end captured when play is pressed; positionUpdater pauses once the position reaches it.
    */
   private var trimEndTime: Long = 0

   /**
    * Set when playback hit the end or the trim range changed, so the next play seeks to the trim
    * start first. seekTo clears it.
    */
   private var needsSeek = false
   /**
    * True between onResume and onPause.
    */
   @JvmField var resumed = false
   /**
    * While true, every touch listener and onClick ignore input. It is cleared when the first frame
    * is rendered.
    */
   private var trimCovered = false

   @JvmField var saveDialog: SavingDialog? = null
   /**
    * Message tags: onMessageDismissed closes the activity for every tag except saveErrorKey.
    */
   @JvmField val openErrorKey = "OpenError"
   private val playErrorKey = "PlayError"
   val saveErrorKey = "SaveError"

   /**
    * Drops the encoder before resetEditor, which deletes the partial output and brings the preview
    * back.
    */
   override fun onCancelRequested() {
      encoder?.release()
      encoder = null
      resetEditor()
   }

   private fun updatePlayButton(isPlaying: Boolean) {
      bPlay.setBackgroundResource(
            if (isPlaying)
               R.drawable.ovl_button_pause
            else
               R.drawable.ovl_button_play)
   }

   /**
    * The offset is in pixels from the strip's left edge. It is clamped between the inner edges of
    * the two bars, so the playhead never leaves the trim range; with a 74 px left bar and a 24 px
    * margin, minOffset is 50. Widening the box by the playhead's width keeps the playhead at the
    * box's right end. When updateTime is set, the clamped offset is converted to a time and the
    * player seeks there.
    */
   private fun applyTrimOffset(offset: Int, updateTime: Boolean) {
      val minOffset = (leftTrim.width - trimMargin)
      val maxOffset = (trimWidth - (rightTrim.width - trimMargin))
      val offset = offset.coerceIn(minOffset, maxOffset)
      val box = playheadBox.layoutParams as ConstraintLayout.LayoutParams
      box.width = offset + playhead.width
      playheadBox.layoutParams = box
      if (updateTime) {
         seekTo(pixelsToTime(offset))
      }
   }

   /**
    * Maps an absolute time in ms to a visible strip pixel: time × trimPixelSpan / duration, minus
    * the scroll. For a 600 s clip with a 3440 px span, 300000 ms gives pixel 1720, or 720 after
    * scrolling 1000 px. Multiplying before dividing keeps the Long arithmetic from losing the
    * fraction early.
    */
   private fun timeToPixel(time: Long): Int {
      return ((time * trimPixelSpan) /
            (videoInfo!!.durationUs / 1000)).toInt() - scrollOffset
   }

   /**
    * Inverse of timeToPixel: adds the scroll back to get the absolute strip pixel, then scales by
    * msPerPixel. It throws until the loading thread has set msPerPixel.
    */
   private fun pixelsToTime(pixels: Int): Long {
      return ((pixels + scrollOffset).toFloat() * msPerPixel!!).toLong()
   }

   private fun showProgress(show: Boolean) {
      progress.visibility = if (show) View.VISIBLE else View.GONE
   }

   /**
    * Only the displayed duration is clamped to 1–180 s; start and end are shown as computed. For
    * example, start 2000 and end 2500 display a duration of 1000.
    */
   fun updateTrimInfo() {
      val start = getTrimStart()
      val end = getTrimEnd()
      var duration = (end - start)
      if (duration < 1000) {
         duration = 1000
      } else if (duration > 180000) {
         duration = 180000
      }
      infoStartTime.text = TimeFormat.format(start)
      infoEndTime.text = TimeFormat.format(end)
      infoDuration.text = TimeFormat.format(duration)
   }

   private val thumbClickListener = VideoThumbClickListener(this)
   /**
    * Runs on the main thread, which it asserts. While playWhenReady is true, it copies the
    * position and moves the playhead without seeking, so playback is not interrupted.
    */
   private val positionUpdater: Runnable = object : Runnable {
      override fun run() {
         MediaUtils.checkMainThread()
         val player = this@VideoActivity.player
         if (player?.playWhenReady == true) {
            this@VideoActivity.player?.let {
               playPosition = it.currentPosition
               applyTrimOffset(
                     timeToPixel(playPosition), false)
               // Hitting the trim end marks needsSeek, so pressing play again restarts from the
               // trim start.
               if (playPosition >= trimEndTime) {
                  // Reached right trim bar
                  pausePlayback()
                  needsSeek = true
               }
            }
            // The updater reposts itself about every 33 ms only while playWhenReady is true, and it stops
            // once that is false. pausePlayback also removes it.
            handler.postDelayed(this, frameIntervalMs)
         }
      }
   }
   /**
    * Seek discontinuities show the spinner; READY hides it and refreshes playPosition; ENDED
    * pauses and marks needsSeek, just as reaching the trim end does.
    */
   private val playerListener: Player.Listener = object : Player.Listener {
      override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo, reason: Int) {
         if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            showProgress(true)
         }
      }

      override fun onPlayerStateChanged(playWhenReady: Boolean, state: Int) {
         if (state == Player.STATE_READY) {
            showProgress(false)
            playPosition = player?.currentPosition ?: 0
         } else if (state == Player.STATE_ENDED) {
            pausePlayback()
            needsSeek = true
         }
      }

      // Uses the play-error tag, so dismissing this message closes the activity.
      override fun onPlayerError(error: PlaybackException) {
         showMessageWithTag(playErrorKey,
               R.string.msg_err_play_video)
         logError("video playback failed $error")
      }
   }
   /**
    * Registered separately so that the first rendered frame uncovers the strip and enables touch
    * input.
    */
   private val firstFrameListener: Player.Listener = object : Player.Listener {
      override fun onRenderedFirstFrame() {
         showProgress(false)
         setTrimCover(false)
      }
   }
   /**
    * Receives the frames the player decodes into frameReader, delivered on backgroundHandler.
    */
   private val imageListener: ImageReader.OnImageAvailableListener =
         VideoFrameListener(this)
   /**
    * dx adds up into scrollOffset. The player seeks to the time at the strip's visible left edge,
    * which timeToPixel maps back to about pixel 0; applyTrimOffset then clamps that to the left
    * bar's inner edge.
    */
   private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
         scrollOffset += dx

         val scrolledMillis = (scrollOffset.toFloat() * msPerPixel!!).toLong()
         seekTo(scrolledMillis)

         applyTrimOffset(timeToPixel(scrolledMillis), false)
         // After scrolling, the next play starts again from the trim start.
         needsSeek = true

         updateTrimInfo()
      }
   }
   /**
    * Shared by both bars. On a press it remembers the pressed bar, the raw X and the bar's width;
    * each move resizes that bar relative to those saved values.
    */
   private val trimBarTouchListener: View.OnTouchListener = object : View.OnTouchListener {
      private var downRawX: Float? = null
      private var startWidth: Float? = null
      private var activeView: View? = null

      override fun onTouch(view: View?, event: MotionEvent?): Boolean {
         if (trimCovered) {
            return false
         }
         if (view == null) {
            return false
         }
         if (event == null) {
            return false
         }

         val rawX = event.rawX

         when (event.action) {
            MotionEvent.ACTION_DOWN -> {
               if (player == null) return false
               // Clips of 1 s or less cannot be trimmed. Returning false on ACTION_DOWN means the
               // view receives no further events for this gesture.
               if (videoInfo!!.durationUs <= 1000000L) {
                  return false
               }
               downRawX = rawX
               startWidth = view.width.toFloat()
               activeView = view
               return true
            }

            MotionEvent.ACTION_UP -> {
               activeView = null
               downRawX = null
               startWidth = null
               return true
            }

            MotionEvent.ACTION_MOVE -> {
               if (activeView != null) {
                  // Raw screen X is used so the delta does not shift while the bar being dragged
                  // changes width.
                  val offsetX = rawX - downRawX!!

                  if (activeView === leftTrim) {
                     run {
                        // The left bar widens as the finger moves right. max stops it one
                        // pixelStep short of the right bar's inner edge; for example, with
                        // trimWidth 1032, margin 24 and a 24 px right bar, rightLimit is 1032.
                        val wnew = startWidth!! + offsetX
                        val min = trimMargin
                        val rightLimit = trimWidth + trimMargin -
                              (rightTrim.width - trimMargin)
                        val max = rightLimit - pixelStep!!
                        val width = wnew.roundToInt().coerceIn(min, max)
                        leftTrim.run {
                           val wlp = layoutParams as ConstraintLayout.LayoutParams
                           wlp.width = width
                           layoutParams = wlp
                           // Puts the playhead on the left bar's inner edge and seeks there, so
                           // the preview shows the new start frame.
                           applyTrimOffset(width - trimMargin, true)
                           updateTrimInfo()
                        }
                     }
                  } else {
                     run {
                        // The right bar widens as the finger moves left, hence the subtraction.
                        val wnew = startWidth!! - offsetX
                        val min = trimMargin
                        val rightLimit = trimWidth + trimMargin -
                              (leftTrim.width - trimMargin)
                        val max = rightLimit - pixelStep!!
                        val width = wnew.roundToInt().coerceIn(min, max)
                        rightTrim.run {
                           val wlp = layoutParams as ConstraintLayout.LayoutParams
                           wlp.width = width
                           layoutParams = wlp
                           // The right bar's inner edge sits at trimWidth minus its inner width.
                           // The playhead is placed there and the player seeks to the new end.
                           applyTrimOffset(trimWidth - (width - trimMargin), true)
                           updateTrimInfo()
                           // The preview now shows the end frame, so the next play must seek back
                           // to the trim start.
                           needsSeek = true
                        }
                     }
                  }
               }
               return true
            }

            // Cancel clears the drag state in the same way as lifting the finger.
            MotionEvent.ACTION_CANCEL -> {
               activeView = null
               downRawX = null
               startWidth = null
               return true
            }
         }

         return false
      }
   }

   /**
    * On a press, offset is the box width minus the playhead width, which is the value last passed
    * to applyTrimOffset. Each move adds the finger delta, and applyTrimOffset clamps the result to
    * the trim range and seeks.
    */
   private val playheadTouchListener: View.OnTouchListener = object : View.OnTouchListener {
      private var downRawX: Float? = null
      private var offset: Float? = null

      override fun onTouch(view: View?, event: MotionEvent?): Boolean {
         if (trimCovered) {
            return false
         }
         if (view == null) {
            return false
         }
         if (event == null) {
            return false
         }

         val rawX = event.rawX

         when (event.action) {
            MotionEvent.ACTION_DOWN -> {
               if (player == null) return false
               val playBoxWidth = playheadBox.width
               val playHeadWidth = playhead.width
               downRawX = rawX
               offset = (playBoxWidth - playHeadWidth).toFloat()
               return true
            }

            MotionEvent.ACTION_UP -> {
               downRawX = null
               offset = null
               return true
            }

            MotionEvent.ACTION_MOVE -> {
               // A move that arrives without a recorded press is ignored.
               downRawX?.let {
                  val d = rawX - it
                  applyTrimOffset((offset!! + d).roundToInt(), true)
               }
               return true
            }

            MotionEvent.ACTION_CANCEL -> {
               downRawX = null
               offset = null
               return true
            }
         }

         return false
      }
   }

   override val clickHandler: View.OnClickListener
      get() = thumbClickListener

   override fun onMessageDismissed(tag: String) {
      if (tag != saveErrorKey) {
         finish()
      }
   }

   fun showOpenError() {
      showMessageWithTag(openErrorKey,
            R.string.msg_err_open_video)
   }

   /**
    * Pausing first removes positionUpdater before the player is dropped. The position is read
    * before release() so a later startPlayer can seek back to it.
    */
   private fun releasePlayer() {
      pausePlayback()

      playPosition = player?.currentPosition ?: 0
      player?.release()
      player = null

      frameReader?.close()
      frameReader = null

      // quitSafely lets frame callbacks already queued finish. join waits for the thread to exit,
      // and clearing the fields afterwards lets the next startPlayer pass its checks.
      backgroundThread?.apply {
         quitSafely()
         try {
            join()
         } catch (e: InterruptedException) {
            Log.e("Camera2", "stopBackgroundThread", e)
         }
         backgroundThread = null
         backgroundHandler = null
      }
   }

   /**
    * Requires that no player and no background thread exist and that videoInfo is set; otherwise
    * it throws. The decoded frames go to a two-image YUV ImageReader sized to the video, and that
    * reader's surface is the player's output.
    */
   fun startPlayer() {
      if (player != null) {
         throw RuntimeException("Player is not null")
      }
      val videoInfo = videoInfo!!
      if (backgroundThread != null) {
         throw RuntimeException("BG thread is already running")
      }
      backgroundThread = HandlerThread("VideoBackground")
      backgroundThread!!.start()
      backgroundHandler = Handler(backgroundThread!!.looper)
      frameReader = ImageReader.newInstance(videoInfo.width, videoInfo.height,
            ImageFormat.YUV_420_888, 2)
      frameReader!!.setOnImageAvailableListener(imageListener,
            backgroundHandler)

      val player = ExoPlayer.Builder(this).build()
      player.addListener(playerListener)
      player.addListener(firstFrameListener)
      val surface = frameReader!!.surface

      player.setVideoSurface(surface)
      player.setMediaItem(mediaSource!!)
      player.prepare()
      player.setSeekParameters(SeekParameters.EXACT)
      player.volume = 1f
      player.volume = if (muted) 0f else 1f
      this.player = player

      dbgWinSize.text = "${displayMetrics.widthPixels} x 0"
      dbgImgSize.text = "${videoInfo.width} x ${videoInfo.height}"
      dbgImgRot.text = videoInfo.rotation.toString()

      // The engine is told the source size and rotation before frames arrive.
      engine.setPreview(videoInfo.width, videoInfo.height,
            videoInfo.rotation, false)

      // Width and height are swapped for 90 and 270 degrees, so a 1920×1080 clip rotated 90 gives
      // a ratio of 0.5625 and a portrait view.
      val aspectRatio = (if (videoInfo.rotation == 90 || videoInfo.rotation == 270)
            videoInfo.height.toFloat() / videoInfo.width.toFloat() else
            videoInfo.width.toFloat() / videoInfo.height.toFloat())
      val glLayoutParams = glView.layoutParams as ConstraintLayout.LayoutParams
      glLayoutParams.dimensionRatio = aspectRatio.toString()
      glView.requestLayout()

      // Restores the position saved by releasePlayer; seekTo also leaves the player paused.
      seekTo(playPosition)
      applyTrimOffset(timeToPixel(playPosition), false)
   }

   /**
    * The left bar's inner width is a strip pixel. A 74 px bar with a 24 px margin gives 50 px,
    * which at 58.1 ms/px and no scroll is 2905 ms.
    */
   private fun getTrimStart(): Long {
      return pixelsToTime(leftTrim.width - trimMargin)
   }

   /**
    * The right bar's inner edge is trimWidth minus its inner width; that pixel is then converted
    * to ms.
    */
   private fun getTrimEnd(): Long {
      val trimLen = (trimWidth -
            (rightTrim.width - trimMargin))
      return pixelsToTime(trimLen)
   }

   /**
    * Releases the encoder before the superclass handles the back press.
    */
   override fun onBackPressed() {
      // Free resources before calling super class handler
      encoder?.release()
      encoder = null

      // Call super class handler
      super.onBackPressed()
   }

   /**
    * These guards block every button here, back and save included, until a player exists and the
    * strip is uncovered.
    */
   override fun onClick(view: View?) {
      if (trimCovered) {
         return
      }

      if (player == null) {
         return
      }

      if (view === bPlay) {
         val player = player
         if (player != null) {
            if (!player.playWhenReady) {
               val player = player
               if (player != null) {
                  // This sets the opposite engine sync flag from the one seekTo sets.
                  engine.setSync(false)
                  // Only a pending seek jumps to the trim start; otherwise play resumes from the
                  // paused frame.
                  if (needsSeek) {
                     player.seekTo(getTrimStart())
                  }
                  needsSeek = false
                  // The end is read once here, so moving a bar during playback does not change
                  // where this run stops.
                  trimEndTime = getTrimEnd()
                  isPlaying = true
                  player.playWhenReady = true
                  // The updater reposts itself only while playWhenReady stays true.
                  handler.postDelayed(positionUpdater, frameIntervalMs)
                  updatePlayButton(player.playWhenReady)
               }
            } else {
               pausePlayback()
            }
         }
      } else if (view === bMute) {
         val player = player
         if (player != null) {
            if (muteLocked) {
               return
            }
            logButtonClick(if (muted) "unmute" else "mute")
            muted = !muted
            player.volume = if (muted) 0f else 1f
            updateMuteButton(muted)
         }
      } else if (view === bSave) {
         // A save starts only when this activity holds no encoder.
         if (encoder == null) {
            val saveStartTime: Long
            val saveEndTime: Long

            // The player and preview are released before encoding. Trim times are read after this,
            // but they depend only on bar widths and scroll.
            releasePlayer()
            engine.pause()
            glView.onPause()
            saveStartTime = getTrimStart()
            saveEndTime = getTrimEnd()
            // Kept in fields so onPresentationTime can compute progress and so they survive
            // recreation through the bundle.
            saveStartTs = saveStartTime
            saveEndTs = saveEndTime
            // VideoEncoder.instance outlives this activity, so a recreated activity can reattach
            // to an encode that is still running.
            if (VideoEncoder.instance == null) {
               VideoEncoder.instance = VideoEncoder()
            }
            encoder = VideoEncoder.instance
            val videoEncoder = encoder!!
            val outputPath = encoderPath()

            // Open the source video and set up the decoder and encoder codecs
            val opened = synchronized(videoEncoder) {
               if (videoEncoder.state != 0) {
                  throw RuntimeException("start: invalid state " + videoEncoder.state)
               }
               videoEncoder.context = applicationContext
               videoEncoder.state = 1
               videoEncoder.errorCode = 0
               videoEncoder.outputPath = outputPath
               videoEncoder.trimStartMs = saveStartTime
               videoEncoder.trimEndMs = saveEndTime
               val extractor = MediaExtractor()
               videoEncoder.extractor = extractor
               // A source that fails to open is reported as a failure rather than thrown.
               val sourceOpened = try {
                  extractor.setDataSource(videoEncoder.context, this.videoUri, null)
                  true
               } catch (e: IOException) {
                  Log.e("VideoEncoder", "open: setDataSource", e)
                  false
               }
               if (!sourceOpened) {
                  videoEncoder.release()
                  Log.e("VideoEncoder", "Can't open " + this.videoUri)
                  return@synchronized false
               }
               val trackCount = videoEncoder.extractor.trackCount
               videoEncoder.videoTrack = -1
               videoEncoder.audioFormat = null
               videoEncoder.videoFormat = null
               // Selects the first video track and the first audio track; any further tracks are
               // left unselected.
               for (track in 0 until trackCount) {
                  val trackFormat = videoEncoder.extractor.getTrackFormat(track)
                  if (videoEncoder.videoFormat == null &&
                        trackFormat.getString("mime")!!.startsWith("video")) {
                     videoEncoder.videoFormat = trackFormat
                     videoEncoder.videoTrack = track
                     videoEncoder.extractor.selectTrack(track)
                  } else if (videoEncoder.audioFormat == null &&
                        trackFormat.getString("mime")!!.startsWith("audio")) {
                     videoEncoder.audioFormat = trackFormat
                     videoEncoder.extractor.selectTrack(track)
                  }
               }
               if (videoEncoder.trimStartMs > 0L) {
                  // trimStartMs is in milliseconds and the extractor expects microseconds. Seeking to
                  // the previous sync frame starts decoding at a keyframe at or before the trim
                  // start.
                  videoEncoder.extractor.seekTo(videoEncoder.trimStartMs * 1000L,
                        MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
               }
               val videoFormat = videoEncoder.videoFormat
               if (videoFormat == null) {
                  Log.e("VideoEncoder", "No video track in " + this.videoUri)
                  videoEncoder.release()
                  return@synchronized false
               }
               val mime = videoFormat.getString("mime")!!
               videoEncoder.sourceWidth = videoFormat.getInteger("width")
               videoEncoder.sourceHeight = videoFormat.getInteger("height")
               // Takes the duration from the video track's format.
               videoEncoder.durationUs = videoFormat.getLong("durationUs")
               videoEncoder.rotation = 0
               if (videoFormat.containsKey("rotation-degrees")) {
                  videoEncoder.rotation = videoFormat.getInteger("rotation-degrees")
               }
               // Defaults to 30 fps. The key may hold either an int or a float, so a
               // ClassCastException from getInteger falls back to getFloat.
               videoEncoder.frameRate = 30.0f
               if (videoFormat.containsKey("frame-rate")) {
                  try {
                     videoEncoder.frameRate = videoFormat.getInteger("frame-rate").toFloat()
                  } catch (e: ClassCastException) {
                     videoEncoder.frameRate = videoFormat.getFloat("frame-rate")
                  }
               }
               // Tries each listed MIME type, trying heights 1080 then 720 and skipping any height
               // above the source. A 720-pixel source skips 1080 and tries 720; a 480-pixel source
               // skips both, leaving no encoder, and the save fails.
               val encoderMimeTypes = arrayListOf("video/avc")
               val encoderHeights = arrayListOf(1080, 720)
               for (encoderMime in encoderMimeTypes) {
                  if (encoderMime != "video/hevc") {
                     for (encoderHeight in encoderHeights) {
                        if (videoEncoder.sourceHeight < encoderHeight) {
                           continue
                        }
                        videoEncoder.encoder =
                              videoEncoder.createEncoder(encoderMime, encoderHeight, 30)
                        if (videoEncoder.encoder != null) {
                           break
                        }
                     }
                  } else {
                     videoEncoder.encoder = videoEncoder.createEncoder(encoderMime, 0, 30)
                  }
                  if (videoEncoder.encoder != null) {
                     break
                  }
               }
               val encoderCodec = videoEncoder.encoder
               if (encoderCodec == null) {
                  Log.e("VideoEncoder", "Unable to find a video encoder ")
                  videoEncoder.release()
                  return@synchronized false
               }
               // Rendered frames reach the encoder through its input surface, which receives an
               // EGL context. The decoder outputs into an ImageReader sized to the source.
               videoEncoder.previewSurface = encoderCodec.createInputSurface()
               videoEncoder.initEgl(videoEncoder.previewSurface)
               videoEncoder.imageReader = ImageReader.newInstance(videoEncoder.sourceWidth,
                     videoEncoder.sourceHeight, ImageFormat.YUV_420_888, 2)
               videoEncoder.decoderSurface = videoEncoder.imageReader.surface
               // The encoder is started before the decoder is created and configured.
               videoEncoder.encoder.start()
               try {
                  videoEncoder.decoder = MediaCodec.createDecoderByType(mime)
               } catch (e: IOException) {
                  Log.e("VideoEncoder", "open: createDecoderByType $mime", e)
                  videoEncoder.release()
                  return@synchronized false
               }
               try {
                  // Flexible YUV 420 output
                  videoFormat.setInteger("color-format",
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                  videoEncoder.decoder.configure(videoFormat,
                        videoEncoder.decoderSurface, null, 0)
               } catch (e: Exception) {
                  Log.e("VideoEncoder", "open: configure decoder $mime", e)
                  videoEncoder.release()
                  return@synchronized false
               }
               videoEncoder.decoder.start()
               true
            }
            // On failure the editor is restored and the save error is shown; dismissing that
            // message leaves the activity open.
            if (!opened) {
               encoder?.release()
               encoder = null
               resetEditor()
               showMessageWithTag(saveErrorKey,
                     R.string.msg_err_save_video_codec)
            } else {
               // Start the decode, render and encode threads
               synchronized(videoEncoder) {
                  // State 1 is required and moves to 2 before the decode, render and encode
                  // threads start.
                  if (videoEncoder.state != 1) {
                     throw RuntimeException("start: invalid state " + videoEncoder.state)
                  }
                  videoEncoder.listener = this
                  videoEncoder.stopping = false
                  videoEncoder.state = 2
                  videoEncoder.startGate = Semaphore(0, false)
                  videoEncoder.readerThread = Thread(videoEncoder.feeder, "DecodeThread")
                  videoEncoder.readerThread.start()
                  videoEncoder.renderThread = Thread(videoEncoder.renderer, "RenderThread")
                  videoEncoder.renderThread.start()
                  videoEncoder.muxerThread = Thread(videoEncoder.muxer, "EncodeThread")
                  videoEncoder.muxerThread.start()
                  try {
                     // This blocks the UI thread until three permits have been released on
                     // startGate.
                     videoEncoder.startGate.acquire(3)
                  } catch (e: InterruptedException) {
                     Log.e("VideoEncoder", "Semaphore.acquire", e)
                  }
               }
               // Recorded only after the threads have passed the gate.
               saveStartMillis = System.currentTimeMillis()
               isSaving = true
               showSaveDialog(true)
            }
         }
      }  else if (view === bBack) {
         // Free resources before calling super class handler
         encoder?.release()
         encoder = null
         finish()
      }
   }

   /**
    * Clears the saving flag, deletes the intermediate file, and resumes the GL view and engine
    * that were paused when the save started. startPlayer throws if a player still exists, so
    * callers reach this only after releasePlayer.
    */
   fun resetEditor() {
      isSaving = false
      File(encoderPath()).delete()
      showSaveDialog(false)
      glView.onResume()
      engine.resume()
      // A save that ended while the activity was recreated gets here before the loading thread has
      // set videoInfo; VideoLoadTask then starts the player, and onResume covers the trim strip.
      val videoInfo = videoInfo ?: return
      engine.setPreview(videoInfo.width, videoInfo.height,
            videoInfo.rotation, false)
      engine.setReady(true)
      startPlayer()
      setTrimCover(true)
      showProgress(true)
   }

   private fun updateMuteButton(mute: Boolean) {
      bMute.setBackgroundResource(
            if (mute) R.drawable.ovl_button_sound_off
            else R.drawable.ovl_button_sound_on)
   }

   /**
    * Does nothing without a player. The updater is removed before playWhenReady is cleared, so it
    * cannot run another tick.
    */
   private fun pausePlayback() {
      val player = player ?: return
      handler.removeCallbacks(positionUpdater)
      player.playWhenReady = false
      isPlaying = false
      updatePlayButton(player.playWhenReady)
   }

   /**
    * Every seek pauses first, so dragging or scrolling always stops playback. The seek stays
    * within the current media item.
    */
   private fun seekTo(time: Long) {
      val player = player ?: return
      pausePlayback()
      needsSeek = false
      engine.setSync(true)
      player.seekTo(player.currentMediaItemIndex, time)
   }

   private fun setTrimCover(cover: Boolean) {
      trimViewCover.visibility = (if (cover) View.VISIBLE else View.GONE)
      trimCovered = cover
   }

   /**
    * Restores the mute and effect choices, binds views, and sets up the engine and the strip
    * geometry. It then handles a save that was running before recreation and finally starts the
    * metadata thread.
    */
   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)

      val prefs =
            getSharedPreferences("videoPrefs", Context.MODE_PRIVATE)
      muted = prefs.getBoolean("isMuted", false)
      selectedIndex = prefs.getInt("fx", 0)
      videoUri = Uri.parse(intent.extras?.getString("uri"))
      setContentView(R.layout.activity_video)

      bPlay = bindButton(R.id.play)
      bMute = bindButton(R.id.mute)
      updateMuteButton(muted)
      bSave = bindButton(R.id.save)
      bBack = bindButton(R.id.back)

      progress = findViewById(R.id.progress)

      dbgWinSize = findViewById<TextView>(R.id.win_size)
      dbgImgSize = findViewById<TextView>(R.id.img_size)
      dbgImgRot = findViewById<TextView>(R.id.img_rot)

      engine = Engine.get(this)!!
      engine.setMode(1)
      engine.setArgs(selectedIndex, 0)

      glView = findViewById(R.id.glview)
      glRenderer = EngineRenderer(this, glView)
      glView.setupRenderer(glRenderer!!)

      trimView = findViewById(R.id.trim_view)
      trimViewCover = findViewById(R.id.trim_view_cover)
      trimViewLayoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
      trimViewCache = BitmapCache(200)
      trimViewAdapter = TrimThumbAdapter(this, videoUri, trimViewCache)
      trimView.apply {
         layoutManager = trimViewLayoutManager
         adapter = trimViewAdapter
         addOnScrollListener(scrollListener)
      }

      leftTrim = findViewById(R.id.left_trim)
      leftTrim.setOnTouchListener(trimBarTouchListener)
      rightTrim = findViewById(R.id.right_trim)
      rightTrim.setOnTouchListener(trimBarTouchListener)
      // For example, a 1080×2340 display with a 24 px margin gives a strip 1032 px wide.
      trimMargin = resources.getDimension(R.dimen.video_trim_view_margin).roundToInt()
      trimWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) -
            trimMargin * 2
      playheadBox = findViewById<View>(R.id.playhead_box)
      playhead = findViewById<View>(R.id.playhead)
      playhead.setOnTouchListener(playheadTouchListener)

      infoStartTime = findViewById(R.id.start_time)
      infoEndTime = findViewById(R.id.end_time)
      infoDuration = findViewById(R.id.duration)
      findViewById<TextView>(R.id.duration_hint)

      populateThumbMenu()

      // The strip stays covered until the first frame is rendered.
      setTrimCover(true)

      if (savedInstanceState != null) {
         isSaving = savedInstanceState.getBoolean("isSaving")
      }
      // The encoder is marked paused while it is reattached. State 0 throws; state 3 means the
      // encode finished, so the result is handled now; any other state shows the dialog again and
      // resumes callbacks.
      if (savedInstanceState != null && isSaving) {
         if (VideoEncoder.instance == null) {
            VideoEncoder.instance = VideoEncoder()
         }
         encoder = VideoEncoder.instance
         saveStartTs = savedInstanceState.getLong("saveStartTs")
         saveEndTs = savedInstanceState.getLong("saveEndTs")
         saveStartMillis = savedInstanceState.getLong("saveStartTime")
         encoder!!.paused = true
         if (encoder!!.state == 0) {
            throw RuntimeException("Encode in NULL state after restart")
         } else if (encoder!!.state == 3) {
            // Encoding finished while the activity was being recreated
            encoder!!.paused = false
            finishSave(encoder!!.errorCode)
         } else {
            showSaveDialog(true)
            encoder!!.listener = this
            encoder!!.paused = false
         }
      }

      // Works off the main thread and posts a task for each outcome: VideoInfoSetTask if the clip
      // is unopened or has no positive duration, VideoTooShortTask under 1 s, NoFramesTask if
      // there is no first frame, and otherwise VideoLoadTask after computing the strip geometry.
      thread {
         val videoInfo = VideoInfo()
         videoInfo.open(this, this.videoUri)
         if (!videoInfo.opened) {
            handler.post(VideoInfoSetTask(this, videoInfo))
         } else if (videoInfo.durationUs <= 0) {
            handler.post(VideoInfoSetTask(this, videoInfo))
         } else if (videoInfo.durationUs < 1000000) {  // Less than 1 sec
            handler.post(VideoTooShortTask(this, videoInfo))
         } else {
            val retriever = MediaMetadataRetriever()
            // The adapter keeps this retriever for thumbnails; onDestroy releases it.
            retriever.setDataSource(this, this.videoUri)
            val frame = retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            if (frame == null) {
               retriever.release()
               handler.post(NoFramesTask(this, videoInfo))
            } else {
               trimViewAdapter.retriever = retriever
               val frameHeight =
                     resources.getDimension(R.dimen.video_trim_view_height).roundToLong()
               val trimViewWidth : Long = trimWidth.toLong()
               val duration : Long = videoInfo.durationUs
               // A clip of up to 180 s fits the strip width exactly. A longer clip widens the span
               // so that 180 s covers trimWidth: 600 s on 1032 px gives 1032×600/180 = 3440 px.
               if (duration <= 180e6) {  //   3 min
                  maxDurationMs = duration / 1000L
                  trimPixelSpan = trimViewWidth
               } else {
                  maxDurationMs = 180e3.toLong()
                  trimPixelSpan = trimViewWidth * duration / 180e6.toLong()
               }
               // durationUs divided by span × 1000 gives ms per pixel; a 60 s clip on 1032 px
               // gives about 58.1.
               msPerPixel = duration.toFloat() / (trimPixelSpan.toFloat() * 1e3f)
               // This is pixels per second: 1000 / 58.1 ≈ 17 px, clamped to the range 1 to
               // trimWidth. It is the minimum gap the trim bars keep.
               pixelStep = (1.0f / msPerPixel!! * 1000 * 1).roundToInt()
               pixelStep = pixelStep!!.coerceIn(1, trimWidth)
               // Thumbnails are about as wide as they are tall. A 1032 px span with 120 px frames
               // gives 8.6, rounded to 9 thumbnails, each 1032 / 9 = 114 px wide.
               val thumbCount =
                     (trimPixelSpan.toFloat() / frameHeight.toFloat()).roundToLong()
               val thumbWidth : Long = (trimPixelSpan / thumbCount)
               trimViewAdapter.thumbWidth = thumbWidth.toInt()
               trimViewAdapter.thumbHeight = frameHeight.toInt()
               trimViewAdapter.placeholder = Bitmap.createBitmap(
                     trimViewAdapter.thumbWidth,
                     trimViewAdapter.thumbHeight,
                     Bitmap.Config.ARGB_8888)
               // The interval is in microseconds: 114 × 60e6 / 1032 ≈ 6627906 µs between
               // thumbnails for a 60 s clip.
               val thumbInterval : Long = thumbWidth *
                     videoInfo.durationUs / trimPixelSpan
               for (i in 0 until thumbCount) {
                  // Appends in order, since index i always equals the current size.
                  thumbTimes.add(i.toInt(), i * thumbInterval) // Time of each thumbnail
               }
               handler.post(VideoLoadTask(this, videoInfo))
            }
         }
      }
   }

   /**
    * Detaching the listener stops a running encode from calling into this instance; the encoder
    * itself stays in the shared singleton. The mute and effect choices are saved to preferences.
    */
   override fun onDestroy() {
      encoder?.listener = null
      trimViewAdapter.retriever?.apply {
         release()
         trimViewAdapter.retriever = null
      }
      super.onDestroy()
      val prefs = getSharedPreferences("videoPrefs", Context.MODE_PRIVATE)
      val editor = prefs.edit()
      editor.putBoolean("isMuted", muted)
      editor.putInt("fx", selectedIndex)
      editor.apply()
   }

   /**
    * Writes the keys that onCreate reads back; the save times are written only while saving.
    */
   override fun onSaveInstanceState(outState: Bundle) {
      super.onSaveInstanceState(outState)
      outState.putBoolean("isSaving", isSaving)
      if (isSaving) {
         outState.putLong("saveStartTs", saveStartTs)
         outState.putLong("saveEndTs", saveEndTs)
         outState.putLong("saveStartTime", saveStartMillis)
      }
   }

   /**
    * The player is always released. The engine and GL view keep running while an encode is using
    * them.
    */
   override fun onPause() {
      super.onPause()
      resumed = false
      window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      volumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE
      releasePlayer()
      if (!isSaving) {
         glView.onPause()
         engine.pause()
      }
   }

   /**
    * If videoInfo reports it did not open, the open error is shown. mediaSource stays null until
    * loading sets it, and in that case the player is not started here.
    */
   override fun onResume() {
      super.onResume()
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      volumeControlStream = AudioManager.STREAM_MUSIC
      if (!isSaving) {
         engine.resume()
         glView.onResume()
         engine.setReady(true)
         if (videoInfo?.opened == false) {
            showOpenError()
            logError("video is not playable on resume")
         } else if (mediaSource != null) {
            startPlayer()
         }
         setTrimCover(true)
         showProgress(true)
      }
      resumed = true
   }

   fun encoderPath(): String {
      // Return intermediate video file path
      return MediaUtils.getTempMediaPath(this, "recorded.mp4")
   }

   /**
    * May be called off the main thread, so the progress update is posted to the main handler.
    */
   override fun onPresentationTime(ts: Long) {
      val span = (saveEndTs - saveStartTs)
      val progress = ts / span
      this.handler.post(ProgressUpdateTask(this, progress))
   }

   /**
    * An error restores the editor and shows a save error that keeps the activity open. Success
    * copies the file to the gallery on a worker thread, and VideoSavedCallback handles the result.
    */
   fun finishSave(error : Int) {
      encoder?.release()
      encoder = null
      if (error != 0) {
         resetEditor()
         showMessageWithTag(saveErrorKey,
               R.string.msg_err_save_video_1)
      } else {
         thread {
            saveVideoToGallery(encoderPath(), VideoSavedCallback(this))
         }
      }
   }

   /**
    * Moves the encoder's final status onto the main thread.
    */
   override fun onStatus(status: Int) {
      handler.post(SaveFinishedTask(this, status))
   }

   protected fun finalize() {
   }

   /**
    * Showing creates at most one dialog, so a repeated call is harmless; hiding dismisses it and
    * clears the reference.
    */
   private fun showSaveDialog(show: Boolean) {
      if (show) {
         if (saveDialog == null) {
            val title = resources.getString(R.string.msg_saving_video)
            val dialog = SavingDialog()
            val message = Bundle()
            message.putString("text", title)
            dialog.setArguments(message)
            saveDialog = dialog
            dialog.show(this.supportFragmentManager, "dlgSaveProgress")
         }
      } else {
         saveDialog?.dismiss()
         saveDialog = null
      }
   }

   /**
    * Trim start and end of the current save in ms; both are -1 until a save begins or onCreate
    * restores them.
    */
   var saveStartTs: Long = -1
   var saveEndTs: Long = -1
}
