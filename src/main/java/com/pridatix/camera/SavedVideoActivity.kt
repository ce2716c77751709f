/*
 * Plays back one saved video and lets the user share, delete or mute it, preview its audio at
 * another pitch, and save a copy with the audio re-encoded at that pitch. The Uri and starting
 * mute state come from the launching intent. Video properties are read on a background thread and
 * handed back through handler. An ExoPlayer that draws into the TextureView is built in
 * startPlayer and released in onPause, and savedPosition carries its position across that gap.
 * setAudioEnabled and setSavingVideo act only when their flag changes, and each pairs a started
 * resource with its teardown and the matching dialog.
 */
package com.pridatix.camera

import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import app.media.ActivityRefreshTask
import app.media.AudioPlayer
import app.media.AudioPlayerDialog
import app.media.AudioTranscoder
import app.media.BaseActivity
import app.media.DurationUpdater
import app.media.MediaUtils
import app.media.PlaybackStarter
import app.media.SavingDialog
import app.media.SeekBarUpdateTask
import app.media.VideoInfo
import app.media.VoiceSaveProgressTask
import app.media.YesNoDialog

import com.pridatix.facewarp.R

import java.io.File
import java.io.IOException
import java.util.concurrent.Semaphore

import kotlin.concurrent.thread

/**
 * Listens to its own seek bar, dialogs, audio player and transcoder, so every callback below
 * changes state on this one activity instance.
 */
class SavedVideoActivity : BaseActivity(),
        YesNoDialog.YesNoObserver, SeekBar.OnSeekBarChangeListener,
        AudioPlayerDialog.Observer, AudioPlayer.PlaybackListener, AudioTranscoder.TranscodeListener,
        SavingDialog.SavingListener {
    val TAG = "SavedVideoActivity"
    @JvmField val errorTag = "Error"
    /**
     * Delay in milliseconds between refreshes of the position label and seek bar while the video
     * plays.
     */
    private val progressIntervalMs: Long = 33

    /**
     * Every Uri in this list is deleted together with videoUri when the user confirms the delete
     * dialog.
     */
    val pendingDeletes = mutableListOf<Uri>()
    private lateinit var bDelete: Button
    private lateinit var bShare: Button
    private lateinit var bPlay: Button
    private lateinit var bMute: Button
    lateinit var bAudio: Button
    lateinit var textureView: TextureView
    lateinit var seekBar: SeekBar
    lateinit var tPosition: TextView
    lateinit var durationText: TextView
    /**
     * Set once in onCreate from the "uri" extra, then used for playback, sharing, audio preview,
     * transcoding and deletion.
     */
    var videoUri: Uri? = null
    /**
     * Non-null only between startPlayer and onPause; onClick, startPlayback and pausePlayback do
     * nothing while it is null.
     */
    var player: ExoPlayer? = null
    /**
     * startPlayer, the progress updater and the seek handlers all dereference this, and onResume
     * only builds a player once it is set.
     */
    @JvmField var videoInfo: VideoInfo? = null
    /**
     * Playback position in milliseconds, captured in onPause and restored by startPlayer; 0 on
     * first open.
     */
    var savedPosition: Long = 0
    @JvmField var resumed: Boolean = false
    /**
     * Set when the clip reaches its end so that the next startPlayback rewinds to the start.
     */
    private var playbackEnded: Boolean = false
    private var muted: Boolean = false
    /**
     * The audio dialog and audioPlayer exist only while audioEnabled is true; setAudioEnabled
     * creates and clears them together.
     */
    @JvmField var audioDialog: AudioPlayerDialog? = null
    @JvmField var audioPlayer: AudioPlayer? = null

    /**
     * saveDialog and audioProcessor exist only while savingVideo is true; setSavingVideo creates
     * and clears them.
     */
    @JvmField var saveDialog: SavingDialog? = null
    private var audioProcessor: AudioTranscoder? = null

    /**
     * Pitch factor confirmed in the audio dialog and applied to the next save; stays 1.0 until a
     * preview is accepted.
     */
    private var pitch: Float = 1.0f
    /**
     * Decides whether startPlayer begins playing at once: true on first open, afterwards whatever
     * was playing at the last onPause.
     */
    private var resumePlayback: Boolean = true
    private var audioEnabled: Boolean = false
    private var savingVideo: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_saved_video)

        bDelete = bindButton(R.id.delete)
        bShare = bindButton(R.id.share)
        bPlay = bindButton(R.id.play)
        bMute = bindButton(R.id.mute)
        bAudio = bindButton(R.id.audio)
        textureView = findViewById(R.id.texture_view)
        seekBar = findViewById(R.id.seekbar)
        durationText = findViewById(R.id.duration)
        tPosition = findViewById(R.id.position)

        val accent = getColor(R.color.accent)

        // mutate gives each drawable its own state, so the accent tint changes only this seek
        // bar's thumb and track.
        var drawable = seekBar.thumb
        drawable.mutate().setTint(accent)
        seekBar.thumb = drawable

        drawable = seekBar.progressDrawable
        drawable.mutate().setTint(accent)
        seekBar.progressDrawable = drawable
        seekBar.setOnSeekBarChangeListener(this)

        // The intent must carry extras, or this throws; "uri" and "isMuted" are read from them.
        val extras = intent.extras!!
        videoUri = Uri.parse(extras.getString("uri"))
        muted = extras.getBoolean("isMuted")
        updateMuteButton(muted)

        // Read the video properties off the main thread
        thread {
            val videoInfo = VideoInfo()
            videoInfo.open(this, videoUri)
            handler.post(DurationUpdater(videoInfo, this))
        }
    }

    fun updateMuteButton(muted: Boolean) {
        if (muted) bMute.setBackgroundResource(R.drawable.ovl_button_sound_off)
        else       bMute.setBackgroundResource(R.drawable.ovl_button_sound_on)
    }

    /**
     * Acts only on a change of state: enabling pauses the video, starts an AudioPlayer from
     * position 0 and shows the dialog, while disabling stops the player and dismisses the dialog.
     */
    fun setAudioEnabled(enabled: Boolean) {
        if (enabled != audioEnabled) {
            if (enabled) {
                pausePlayback()
                audioPlayer = AudioPlayer()
                audioPlayer!!.start(this, this, videoUri, 0L)
            } else {
                // Relies on audioPlayer being set whenever audioEnabled is true.
                audioPlayer!!.stop()
                audioPlayer = null
            }

            if (enabled) {
                if (audioDialog == null) {
                    audioDialog = AudioPlayerDialog()
                    audioDialog!!.show(supportFragmentManager, "dlgAudioPlayer")
                    logButtonClick("audio")
                }
            } else {
                audioDialog?.dismiss()
                audioDialog = null
            }
        }
        audioEnabled = enabled
    }

    /**
     * Acts only on a change of state. Starting sets up the extractor, codecs and three worker
     * threads, then shows the saving dialog. Stopping joins those threads, then releases
     * everything and dismisses the dialog.
     */
    fun setSavingVideo(saving: Boolean) {
        if (saving != savingVideo) {
            if (saving) {
                // Any output left from an earlier save is removed before the new one writes to the
                // same path.
                File(editedFilePath).delete()
                audioProcessor = AudioTranscoder()
                val processor = audioProcessor!!
                val uri = videoUri
                val outputPath = editedFilePath
                // Start re-encoding the audio track with the chosen pitch
                if (processor.saving) {
                    Log.e("AudioProcessor", "Already saving")
                } else run start@{
                    val context: Context = applicationContext
                    processor.listener = this
                    processor.pitch = pitch
                    processor.outputPath = outputPath
                    val extractor = MediaExtractor()
                    processor.extractor = extractor
                    try {
                        extractor.setDataSource(context, uri, null)
                    } catch (e: IOException) {
                        Log.e("AudioProcessor", "Unable to open", e)
                        processor.extractor.release()
                        processor.extractor = null
                        return@start
                    }
                    val trackCount = processor.extractor.trackCount
                    processor.audioFormat = null
                    processor.audioTrackIndex = -1
                    processor.videoFormat = null
                    for (i in 0 until trackCount) {
                        val trackFormat: MediaFormat = processor.extractor.getTrackFormat(i)
                        // Only the first audio track and the first video track are selected; later
                        // tracks of either kind are skipped.
                        if (processor.audioFormat == null && trackFormat.getString("mime").startsWith("audio")) {
                            processor.audioFormat = trackFormat
                            processor.audioTrackIndex = i
                            processor.extractor.selectTrack(i)
                        } else if (processor.videoFormat == null && trackFormat.getString("mime").startsWith("video")) {
                            processor.videoFormat = trackFormat
                            processor.extractor.selectTrack(i)
                        }
                    }
                    // A clip needs both an audio and a video track to be saved; lacking either,
                    // the extractor is released and saving stays false.
                    if (processor.audioFormat == null) {
                        Log.e("AudioProcessor", "No audio track in " + uri)
                        processor.extractor.release()
                        processor.extractor = null
                    } else {
                        val videoFormat = processor.videoFormat
                        if (videoFormat == null) {
                            Log.e("AudioProcessor", "No video track in " + uri)
                            processor.extractor.release()
                            processor.extractor = null
                        } else {
                            // Orientation defaults to 0 when the video format carries no rotation
                            // key.
                            processor.orientation = 0
                            if (videoFormat.containsKey("rotation-degrees")) {
                                processor.orientation = processor.videoFormat.getInteger("rotation-degrees")
                            }
                            val mime = processor.audioFormat.getString("mime")
                            val channelCount = processor.audioFormat.getInteger("channel-count")
                            processor.channelCount = channelCount
                            // Only mono or stereo audio is transcoded; any other channel count is
                            // logged and refused.
                            if (channelCount >= 1 && channelCount <= 2) {
                                processor.audioFormat.getInteger("sample-rate")
                                try {
                                    // Decoder and encoder use the source audio's own mime type, so
                                    // the output audio keeps that codec.
                                    processor.audioDecoder = MediaCodec.createDecoderByType(mime)
                                } catch (e: IOException) {
                                    Log.e("AudioProcessor", "Unable to get decoder for " + mime)
                                    processor.extractor.release()
                                    processor.extractor = null
                                    return@start
                                }
                                try {
                                    processor.audioEncoder = MediaCodec.createEncoderByType(mime)
                                } catch (e: IOException) {
                                    Log.e("AudioProcessor", "Unable to get encoder for " + mime)
                                    processor.extractor.release()
                                    processor.extractor = null
                                    processor.audioDecoder.release()
                                    processor.audioDecoder = null
                                    return@start
                                }
                                // The codecs, the engine and the cleared queues are all set up
                                // before the first worker thread starts.
                                processor.stopRequested = false
                                processor.saving = true
                                processor.engine = Engine.get(context)
                                processor.engine.audioFxBegin(1024, if (processor.channelCount != 2) 0 else 2)
                                processor.bufferPool.clear()
                                processor.pendingSamples.clear()
                                processor.audioDecoder.configure(processor.audioFormat, null, null, 0)
                                processor.audioDecoder.start()
                                processor.audioEncoder.configure(processor.audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                                processor.audioEncoder.start()
                                // Created with zero permits, so acquire(3) blocks until the worker
                                // threads have released three permits between them; an interrupt
                                // is only logged.
                                processor.startGate = Semaphore(0, false)
                                processor.extractThread = Thread(processor.ExtractFeeder(), "DemuxThread")
                                processor.extractThread.start()
                                processor.decodeThread = Thread(processor.DecodeEncodeLoop(), "AudioThread")
                                processor.decodeThread.start()
                                processor.muxThread = Thread(processor.MuxWriter(), "MuxThread")
                                processor.muxThread.start()
                                // Wait until all three worker threads are running
                                try {
                                    processor.startGate.acquire(3)
                                } catch (e: InterruptedException) {
                                    Log.e("AudioProcessor", "Semaphore.acquire", e)
                                }
                            } else {
                                Log.e("AudioProcessor", "Unsupported channel count " + processor.channelCount)
                                processor.extractor.release()
                                processor.extractor = null
                            }
                        }
                    }
                }
                // A failed start leaves saving unset: no save runs, so no dialog is shown and
                // savingVideo stays false.
                if (!processor.saving) {
                    audioProcessor = null
                    Toast.makeText(this, R.string.voice_save_error, Toast.LENGTH_SHORT).show()
                    return
                }
            } else {
                // Relies on audioProcessor being set whenever savingVideo is true.
                val processor = audioProcessor!!
                if (!processor.saving) {
                    Log.e("AudioProcessor", "Already stopped")
                } else {
                    // After the stop flag is set, join blocks the calling thread until each worker
                    // ends, so the release steps below run only after all three have finished.
                    processor.stopRequested = true
                    val threads = arrayOf(processor.extractThread, processor.decodeThread, processor.muxThread)
                    for (thread in threads) {
                        if (thread != null) {
                            try {
                                thread.join()
                            } catch (e: InterruptedException) {
                                Log.e("AudioProcessor", "cancel: join", e)
                            }
                        }
                    }
                    processor.muxThread = null
                    processor.decodeThread = null
                    processor.extractThread = null
                    processor.engine.audioFxEnd()
                    processor.engine = null
                    processor.extractor.release()
                    processor.extractor = null
                    processor.audioDecoder.stop()
                    processor.audioDecoder.release()
                    processor.audioDecoder = null
                    processor.audioEncoder.stop()
                    processor.audioEncoder.release()
                    processor.audioEncoder = null
                    processor.audioFormat = null
                    processor.audioTrackIndex = -1
                    processor.videoFormat = null
                    processor.bufferPool.clear()
                    processor.pendingSamples.clear()
                    processor.saving = false
                }
                audioProcessor = null
            }
            // The save dialog is shown once per save and dismissed when saving stops, including
            // after a cancel or a failure.
            if (saving) {
                if (saveDialog == null) {
                    val text = resources.getString(R.string.msg_saving_video)
                    saveDialog = SavingDialog()
                    val args = Bundle()
                    args.putString("text", text)
                    saveDialog!!.arguments = args
                    saveDialog!!.show(supportFragmentManager, "dlgSaveProgress")
                }
            } else {
                saveDialog?.dismiss()
                saveDialog = null
            }
        }
        savingVideo = saving
    }

    /**
     * Order matters here. Audio preview and any save are stopped first. isPlaying is read before
     * pausePlayback clears playWhenReady, and the position is read before the player is released.
     */
    override fun onPause() {
        super.onPause()
        resumed = false
        setAudioEnabled(false)
        setSavingVideo(false)
        resumePlayback = isPlaying
        pausePlayback()
        savedPosition = player?.currentPosition ?: 0
        player?.release()
        player = null
    }

    /**
     * Builds the player only when videoInfo has arrived and no player exists, which is exactly
     * what startPlayer requires.
     */
    override fun onResume() {
        super.onResume()
        if (videoInfo != null && player == null)
            startPlayer()
        resumed = true
    }

    /**
     * The mute choice is kept under "isMuted" in the "videoPrefs" preferences.
     */
    override fun onDestroy() {
        super.onDestroy()
        val preferences = getSharedPreferences("videoPrefs", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putBoolean("isMuted", muted)
        editor.apply()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * All buttons, delete included, are ignored until a player exists.
     */
    override fun onClick(view: View?) {
        if (player == null)
            return

        if (view == bShare) {
            videoInfo?.let { video ->
                logButtonClick("share")
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = video.videoMime
                intent.putExtra(Intent.EXTRA_STREAM, videoUri)
                startActivity(Intent.createChooser(intent, resources.getString(R.string.msg_share_video)))
            }
        } else if (view == bDelete) {
            logButtonClick("delete")
            val dlg = YesNoDialog()
            dlg.messageResId = R.string.msg_delete_video
            dlg.show(supportFragmentManager, "dlgYesNo")
            return
        } else if (view == bPlay) {
            // Toggles on playWhenReady, the same flag that startPlayback and pausePlayback set.
            if (player?.playWhenReady == true)
                pausePlayback()
            else
                startPlayback()
        } else if (view == bMute) {
            // Volume is 0 when muted and 1 otherwise; the same rule is applied when a new player
            // is built.
            muted = !muted
            player?.volume = if (muted) 0f else 1f
            updateMuteButton(muted)
        } else if (view == bAudio) {
            setAudioEnabled(true)
        }
    }

    /**
     * Maps a user drag in thousandths of the clip to milliseconds. For example, progress 500 on a
     * 90,000,000 us clip gives 500 * 90,000 / 1000 = 45,000 ms, shown as 00:45. Multiplying before
     * dividing keeps the precision.
     */
    override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (!fromUser)
            return
        val player = player ?: return
        val videoInfo = videoInfo!!
        val position = progress * (videoInfo.durationUs / 1000) / 1000
        tPosition.text = String.format("%02d:%02d", position / 1000 / 60, position / 1000 % 60)
        player.seekTo(position)
    }

    /**
     * Clearing playbackEnded means a play after a manual seek starts from the chosen point instead
     * of rewinding to 0.
     */
    override fun onStartTrackingTouch(bar: SeekBar?) {
        pausePlayback()
        playbackEnded = false
    }

    override fun onStopTrackingTouch(bar: SeekBar?) {
    }

    /**
     * Posts the position to handler so the update runs there instead of on the caller's thread.
     */
    override fun onPosition(position: Long) {
        handler.post(SeekBarUpdateTask(position, this))
    }

    /**
     * Save progress is forwarded through handler in the same way.
     */
    override fun onProgress(progress: Long) {
        handler.post(VoiceSaveProgressTask(progress, this))
    }

    /**
     * Maps progress to a pitch factor in two linear halves that meet at 1.0 when progress is 500.
     * Progress 250 gives 0.75, 0 gives 0.5, 750 gives 1.5 and 1000 gives 2.0.
     */
    override fun onPitchChanged(progress: Int) {
        val factor: Float =
                if (progress < 500)
                    progress / 1000f + 0.5f
                else
                    1.0f + (progress - 500) / 500f
        audioPlayer?.pitch = factor
    }

    /**
     * A result of 0 is treated as success and posts ActivityRefreshTask; any other value stops the
     * save and shows an error.
     */
    override fun onFinished(result: Int) {
        // A failed transcode is stopped the same way, but its output is not saved.
        if (result != 0) handler.post {
            setSavingVideo(false)
            Toast.makeText(this, R.string.voice_save_error, Toast.LENGTH_SHORT).show()
        } else handler.post(ActivityRefreshTask(this))

    }

    /**
     * Posts PlaybackStarter to handler when the audio player reports completion.
     */
    override fun onCompletion() {
        handler.post(PlaybackStarter(this))
    }

    /**
     * The pitch is read before setAudioEnabled(false) clears audioPlayer. Declining also calls
     * setSavingVideo(false), which does nothing if no save is running.
     */
    override fun onResult(ok: Boolean) {
        if (ok) {
            pitch = audioPlayer?.pitch ?: 1.0f
            logEvent("info", "audio pitch " + pitch)
        }

        setAudioEnabled(false)
        setSavingVideo(ok)
    }

    /**
     * The output file is deleted only after setSavingVideo(false) has joined the worker threads.
     */
    override fun onCancelRequested() {
        setSavingVideo(false)
        File(editedFilePath).delete()
    }

    /**
     * Audio is stopped while the user drags and restarted in onSeekEnd at the new point.
     */
    override fun onSeekStart() {
        audioPlayer?.stop()
    }

    override fun onSeekEnd(progress: Int) {
        val videoInfo = videoInfo!!
        // Progress is in thousandths of the duration and positionUs is in microseconds. 250 on a
        // 90,000,000 us clip restarts audio at 22,500,000 us.
        val positionUs = videoInfo.durationUs * progress / 1000

        audioPlayer?.let { player ->
            player.stop()
            // Restarts with the same context, listener and Uri, so only the start position
            // changes.
            player.start(player.context, player.listener, player.uri, positionUs)
        }
    }

    /**
     * Requires videoInfo to be set and no existing player, and throws otherwise. Also sizes the
     * view from the video's aspect ratio.
     */
    fun startPlayer() {
        if (player != null) throw RuntimeException("Player is not null")
        val videoInfo = videoInfo ?: throw RuntimeException("VideoInfo is not set")

        val width = videoInfo.width
        val height = videoInfo.height
        var aspect = width.toFloat() / height

        // For video rotated 90 or 270 degrees the aspect is inverted: a 1920x1080 clip at 90 gives
        // 1.777 and then 0.5625.
        val swapSides = videoInfo.rotation == 90 || videoInfo.rotation == 270
        if (swapSides)
            aspect = 1 / aspect

        // This cast requires the TextureView to sit inside a ConstraintLayout.
        val params = textureView.layoutParams as ConstraintLayout.LayoutParams
        params.dimensionRatio = aspect.toString()
        textureView.requestLayout()

        val newPlayer = ExoPlayer.Builder(this).build()

        newPlayer.addListener(playerListener)
        newPlayer.addListener(videoListener)

        // Render the video into the texture view
        newPlayer.setVideoTextureView(textureView)

        newPlayer.setMediaItem(MediaItem.fromUri(videoUri!!))
        // EXACT makes seeks land on the requested position rather than on a nearby sync frame.
        newPlayer.setSeekParameters(SeekParameters.EXACT)

        newPlayer.volume = if (muted) 0f else 1f
        newPlayer.prepare()
        // Restores the position saved in onPause, or 0 on first open, and shows it in the position
        // label.
        newPlayer.seekTo(savedPosition)

        tPosition.text = String.format("%02d:%02d", savedPosition / 1000 / 60, savedPosition / 1000 % 60)
        player = newPlayer
        if (resumePlayback)
            startPlayback()
    }

    /**
     * Besides handling the end of the clip, the remaining callbacks here are empty.
     */
    private var playerListener: Player.Listener = object : Player.Listener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // The end of the clip pauses playback. The next startPlayback rewinds to 0.
            if (playbackState == Player.STATE_ENDED) {
                pausePlayback()
                playbackEnded = true
            }
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo, state: Int) {
        }

        override fun onPlayerError(error: PlaybackException) {
        }
    }

    private var videoListener: Player.Listener = object : Player.Listener {
        override fun onRenderedFirstFrame() {
        }
    }

    /**
     * True only when a player exists and playWhenReady is set.
     */
    val isPlaying: Boolean
        get() = player != null && player!!.playWhenReady

    /**
     * Rewinds first if the clip had ended, then starts the position updater and switches the
     * button to pause.
     */
    fun startPlayback() {
        if (player == null) return
        if (playbackEnded) {
            player!!.seekTo(0)
            playbackEnded = false
        }
        player!!.playWhenReady = true
        handler.postDelayed(progressUpdater, progressIntervalMs)
        updatePlayButton(true)
    }

    /**
     * Stops the position updater along with playback, so the seek bar freezes while paused.
     */
    fun pausePlayback() {
        if (player == null) return
        player!!.playWhenReady = false
        handler.removeCallbacks(progressUpdater)
        updatePlayButton(false)
    }

    /**
     * Reschedules itself only while playing. Position 45,000 ms on a 90,000 ms clip gives progress
     * 45,000 * 1000 / 90,000 = 500.
     */
    private val progressUpdater: Runnable = object : Runnable {
        override fun run() {
            if (isPlaying) {
                val position = player!!.currentPosition
                val millis = videoInfo!!.durationUs / 1000
                tPosition.text = String.format("%02d:%02d", position / 1000 / 60, position / 1000 % 60)

                val progress = (position * 1000 / millis).toInt()
                seekBar.progress = progress
                handler.postDelayed(this, progressIntervalMs)
            }
        }
    }

    fun updatePlayButton(playing: Boolean) {
        bPlay.setBackgroundResource(
                if (playing) R.drawable.ovl_button_pause
                else R.drawable.ovl_button_play)
    }

    /**
     * Computed through MediaUtils on every read; the save and cancel paths both use it.
     */
    val editedFilePath: String
        get() = MediaUtils.getTempMediaPath(this, "edited.mp4")

    /**
     * Confirming deletes every pending Uri, then the video itself, then closes the activity;
     * declining does nothing.
     */
    override fun onDialogResult(ok: Boolean) {
        if (ok) {
            for (uri in pendingDeletes) {
                MediaUtils.deleteMedia(this, uri)
            }
            MediaUtils.deleteMedia(this, videoUri)
            finish()
        }
    }

    /**
     * Any dismissed message closes the activity, whatever its tag.
     */
    override fun onMessageDismissed(tag: String) {
        finish()
    }

    companion object {
        const val defaultValue = 0
    }
}
