/*
 * Runs as the GL view's renderer: onSurfaceCreated makes the external texture, and each
 * onDrawFrame latches the newest camera image, has the engine draw it, then acts on state. A
 * capture request (state 3) becomes a photo save or a started recording in that same frame, so
 * prepareRecorder and startRecording run on the GL thread with the view's context current. While
 * recording (state 4), each frame is drawn a second time into the encoder's EGL surface until
 * stopRequested is set or three minutes pass. stopRecording then tears down the microphone and the
 * encoder and reports the file. The request fields (mode, path, size, bitrate) are read here but
 * set elsewhere, and the states seen here go 3, 4, 1 for video and 3, 1 for photos.
 */
package app.media;

import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.pridatix.camera.CamActivity;
import com.pridatix.camera.Engine;
import com.pridatix.camera.GlView;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera texture through the engine. On request it saves the output as a photo, or
 * records it, with the microphone, into an mp4 through MediaEncoder and AudioCapture. Its state
 * changes run on the GL thread.
 */
public class VideoRecordRenderer implements GLSurfaceView.Renderer {

	/**
	 * Callbacks to the activity given to the constructor. onSurfaceReady hands over the texture
	 * the camera should draw into. onMediaSaved gets type 0 for a photo, with msec 0, or type 1
	 * for a video, with its length in milliseconds.
	 */
	public interface RendererListener {
		void onSurfaceReady(SurfaceTexture st);

		void onMediaSaved(int type, String path, boolean landscape, int msec);
	}

	private static final String VIDEO_MIME = "video/avc";
	private static final String AUDIO_MIME = "audio/mp4a-latm";
	/**
	 * 180000 ms. onDrawFrame compares it in nanoseconds: 180000 × 1000000 = 1.8e11 ns.
	 */
	private static final long MAX_RECORD_MS = 3 * 60 * 1000L;

	public final GlView glView;
	public final RendererListener listener;
	public final Engine engine;
	public final MediaEncoder encoder = new MediaEncoder();
	public final AudioCapture audioRecorder = new AudioCapture();

	/** 0 paused, 1 running, 2 recorder prepared, 3 capture requested, 4 recording. */
	public volatile int state = 0;
	public volatile boolean surfaceReady = false;
	/** Size and bitrate of a recording. */
	public int width, height, bitrate;
	/**
	 * Size of the view from onSurfaceChanged. recordFrame sets the viewport back to it after
	 * drawing at width by height.
	 */
	public int viewWidth, viewHeight;
	/** 0 photo, 1 video. */
	public int recordMode;
	/**
	 * The path given to engine.save, or the file the MediaMuxer writes. onMediaSaved reports it in
	 * both cases.
	 */
	public String outputPath;
	public boolean landscape;
	/** Set to end a recording on the next frame. */
	public boolean stopRequested;
	/**
	 * System.nanoTime() at the start of a recording. It is the base of the presentation times, the
	 * three-minute limit and the reported length.
	 */
	public long recordStartNs;
	public SurfaceTexture surfaceTexture;
	public int textureId;

	/**
	 * The activity becomes the listener, so it must implement RendererListener.
	 */
	public VideoRecordRenderer(CamActivity activity, GlView glView) {
		this.listener = activity;
		this.glView = glView;
		this.engine = Engine.get(activity);
	}

	/**
	 * Creates the external texture the camera draws into and reports its SurfaceTexture.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		engine.context("");
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		textureId = textures[0];
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
		// External OES textures allow only clamp-to-edge wrapping and have no mipmaps, hence these
		// settings.
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// Frames the camera writes to this SurfaceTexture reach textureId once updateTexImage runs
		// in onDrawFrame.
		surfaceTexture = new SurfaceTexture(textureId);
		listener.onSurfaceReady(surfaceTexture);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		viewWidth = width;
		viewHeight = height;
		engine.surface(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Latches the newest camera image into the texture. This needs the GL context the
		// SurfaceTexture was made on, so it must run here on the GL thread.
		surfaceTexture.updateTexImage();
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
		engine.draw();
		// State 3 is handled in the frame it is seen. For video, prepareRecorder and
		// startRecording leave state at 4. A photo is saved and state returns to 1.
		if (state == 3) {
			if (recordMode == 1) {
				prepareRecorder();
				startRecording();
			} else {
				engine.save(outputPath);
				// State goes back to 1 before the listener runs, so a new request made from the
				// callback is not overwritten afterwards.
				state = 1;
				listener.onMediaSaved(0, outputPath, landscape, 0);
			}
		} else if (state == 4) {
			recordFrame();
			// At 180 s since recordStartNs, the difference reaches 1.8e11 ns and this frame,
			// already recorded, becomes the last.
			if (stopRequested || System.nanoTime() - recordStartNs >= MAX_RECORD_MS * 1000000L) {
				stopRecording();
			}
		}
	}

	/**
	 * Video and audio encoders, the microphone, and an EGL surface on the video encoder's input
	 * that shares the view's context.
	 */
	public void prepareRecorder() {
		try {
			encoder.bufferInfo = new MediaCodec.BufferInfo();
			encoder.audioBufferInfo = new MediaCodec.BufferInfo();
			MediaFormat videoFormat = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
			// COLOR_FormatSurface makes the codec take frames from an input Surface rather than
			// from buffers. createInputSurface must come after configure and before start.
			videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
			videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
			// One key frame per second at the stated 30 fps.
			videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			encoder.videoCodec = MediaCodec.createEncoderByType(VIDEO_MIME);
			encoder.videoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			encoder.inputSurface = encoder.videoCodec.createInputSurface();

			// 44.1 kHz mono AAC-LC at 64 kbit/s. The single channel matches the CHANNEL_IN_MONO
			// capture below.
			MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME, 44100, 1);
			audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
			encoder.audioCodec = MediaCodec.createEncoderByType(AUDIO_MIME);
			encoder.audioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			// any state but 0 muxes an audio track too
			encoder.state = 1;
			audioRecorder.createRecorder(AudioFormat.CHANNEL_IN_MONO);
			audioRecorder.encoder = encoder.audioCodec;
		} catch (IOException e) {
			throw new RuntimeException("prepareRecorder", e);
		}

		// Finds the config of the view's current context by its ID. The window surface on the
		// encoder input is then compatible with that context, and recordFrame can make the same
		// context current on it. This only works on the GL thread.
		EGLDisplay display = EGL14.eglGetCurrentDisplay();
		int[] configId = new int[1];
		EGL14.eglQueryContext(display, EGL14.eglGetCurrentContext(), EGL14.EGL_CONFIG_ID, configId, 0);
		int[] attributes = {EGL14.EGL_CONFIG_ID, configId[0], EGL14.EGL_NONE};
		android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[1];
		EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, new int[1], 0);
		encoder.eglDisplay = display;
		encoder.eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], encoder.inputSurface, new int[]{EGL14.EGL_NONE}, 0);
		// State 2 lasts only until startRecording sets 4 in the same frame.
		state = 2;
	}

	/**
	 * Needs prepareRecorder first. The muxer fields are reset so the encoder thread starts with an
	 * empty file and no known track formats. The codecs start before their threads, and each
	 * thread is waited for before the next step.
	 */
	public void startRecording() {
		try {
			encoder.muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			encoder.muxerStarted = false;
			encoder.videoFormat = null;
			encoder.audioFormat = null;
			encoder.lastAudioTimeUs = -1;
			encoder.videoCodec.start();
			encoder.audioCodec.start();
			encoder.started = false;
			encoder.running = true;
			encoder.thread = new Thread(encoder, "MediaEncoder");
			encoder.thread.start();
			// Loops on the started flag, so a notify before this wait, or a spurious wakeup,
			// neither blocks it nor lets it pass early.
			synchronized (encoder.startLock) {
				while (!encoder.started) encoder.startLock.wait();
			}
			audioRecorder.recording = true;
			audioRecorder.thread = new Thread(audioRecorder, "AudioCapture");
			// The audio thread is started while startLock is held. Its notify needs that lock, so
			// it cannot come before this wait begins.
			synchronized (audioRecorder.startLock) {
				audioRecorder.thread.start();
				audioRecorder.startLock.wait();
			}
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException("startRecording", e);
		}
		// Clears any earlier stop and sets the time base just before state 4, so the first
		// recorded frame is timed from here.
		stopRequested = false;
		recordStartNs = System.nanoTime();
		state = 4;
	}

	/**
	 * Draws the output once more into the encoder's surface, stamped with the recording time, and
	 * lets the encoder thread write what is ready.
	 */
	public void recordFrame() {
		// The view's display, window surface and context are saved so they can be made current
		// again after drawing into the encoder.
		EGLDisplay display = EGL14.eglGetCurrentDisplay();
		EGLSurface window = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
		EGLContext context = EGL14.eglGetCurrentContext();
		// The encoder surface gets the same context, so the engine's textures and programs stay
		// usable in it.
		EGL14.eglMakeCurrent(display, encoder.eglSurface, encoder.eglSurface, context);
		GLES20.glViewport(0, 0, width, height);
		engine.blit();
		// Presentation time in nanoseconds since the start: a frame drawn 1.5 s in is stamped
		// 1500000000.
		EGLExt.eglPresentationTimeANDROID(display, encoder.eglSurface, System.nanoTime() - recordStartNs);
		EGL14.eglSwapBuffers(display, encoder.eglSurface);
		EGL14.eglMakeCurrent(display, window, window, context);
		GLES20.glViewport(0, 0, viewWidth, viewHeight);
		encoder.handler.sendEmptyMessage(2);
	}

	/**
	 * The microphone ends its stream, the encoder drains both tracks and closes the file, then the
	 * recorder is freed until the next request.
	 */
	public void stopRecording() {
		// Taken before teardown, so the time spent stopping is not counted: 2.5e9 ns gives 2500.
		int msec = (int) ((System.nanoTime() - recordStartNs) / 1000000L);
		audioRecorder.stop();
		encoder.stop();
		// Both are released only after both have stopped.
		encoder.release();
		audioRecorder.release();
		// Back to running before the listener is told, as for photos.
		state = 1;
		listener.onMediaSaved(1, outputPath, landscape, msec);
	}
}
