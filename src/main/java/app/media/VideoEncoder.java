/*
 * Transcodes a video file through three worker runnables that share this object's fields. The
 * caller fills in the source fields and trim window, gets an encoder from createEncoder, and sets
 * up EGL on a surface with initEgl. Feeder walks the extractor: it sends video samples to the
 * decoder and queues samples from every other track in pendingSamples. Renderer takes each decoded
 * frame from the image reader, passes its YUV planes to Engine, draws the result into the EGL
 * surface with a timestamp, and asks for a sync frame about once a second. Muxer drains the
 * encoder and writes an MPEG-4 file, inserting the queued samples between video frames. All three
 * threads stop on the shared stopping flag, and release tears everything down.
 */
package app.media;

import android.content.Context;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.pridatix.camera.Engine;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * Re-encodes a video with the MediaCodec API, drawing every decoded frame through {@link Engine}.
 * <p>
 * One runnable feeds the decoder and queues the samples of the other tracks, one renders the
 * decoded frames into the encoder's input surface, and one writes the encoder's output to the muxer.
 */
public class VideoEncoder {
    /**
     * Error code stored in errorCode and passed to onStatus when the encoder fails, the muxer
     * cannot be created, or the muxer rejects the video track.
     */
    private static final int ERROR_MSG_MUX = -2;

    /**
     * These values are compared by order. release treats STATE_IDLE as having nothing to free, and
     * treats any state above STATE_CONFIGURED as one where worker threads may be running and must
     * be joined.
     */
    private static final int STATE_CONFIGURED = 1;
    private static final int STATE_DONE       = 3;
    private static final int STATE_IDLE = 0;

    private static final String TAG = "VideoEncoder";

    public static VideoEncoder instance;

    /**
     * Fetched once when the class loads and shared by every instance. initEgl initializes it and
     * release terminates it.
     */
    public static final EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

    /**
     * Encoders, decoder and extractor state
     */
    public volatile int state = STATE_IDLE;

    /**
     * With current set, binds this encoder's window surface (for both drawing and reading) and its
     * context to the calling thread. Otherwise it unbinds every surface and context. Throws if EGL
     * refuses. The Renderer binds before it draws and unbinds before its thread ends.
     */
    public static void makeCurrent(VideoEncoder e, boolean current) {
        boolean r;
        EGLDisplay display = VideoEncoder.display;
        if (current) {
            r = EGL14.eglMakeCurrent(display, e.eglSurface, e.eglSurface, e.eglContext);
        } else {
            r = EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14
                .EGL_NO_CONTEXT);
        }
        if (!r) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Creates and configures an encoder for the given mime type.
     *
     * @param mime       MIME type of the desired format.
     * @param maxDim     Limit for the shorter side in pixels, or 0 for none.
     * @param targetFps Upper limit for the frame rate, or 0 for none.
     *
     * @return The encoder, or "null".
     */
    public final MediaCodec createEncoder(String mime, int maxDim, int targetFps) {
        MediaCodec encoder;
        // Scales so the shorter side fits maxDim, keeping the aspect ratio. For example, 1920x1080
        // with maxDim 720 takes the first branch because the frame is wider than tall: width
        // becomes 1920*720/1080 = 1280 and height becomes 720. Integer division truncates any
        // remainder.
        outputWidth = sourceWidth;
        outputHeight = sourceHeight;
        if (maxDim > 0) {
            if (outputWidth >= outputHeight) {
                if (outputHeight > maxDim) {
                    outputWidth = outputWidth * maxDim / outputHeight;
                    outputHeight = maxDim;
                }
            } else {
                if (outputWidth > maxDim) {
                    outputHeight = outputHeight * maxDim / outputWidth;
                    outputWidth = maxDim;
                }
            }
        }
        // Swaps the sides so the encoded frame is upright. For example, 1280x720 with rotation 90
        // becomes 720x1280. Other rotation values keep the order.
        if (rotation == 90 || rotation == 270) {
            int x = outputWidth;
            outputWidth = outputHeight;
            outputHeight = x;
        }
        // The source rate is only ever lowered; 60 fps with targetFps 30 encodes at 30, and
        // targetFps 0 keeps 60.
        encodeFrameRate = frameRate;
        if (targetFps > 0 && frameRate > targetFps) {
            encodeFrameRate = targetFps;
        }
        MediaFormat outputFormat =
            MediaFormat.createVideoFormat(mime, outputWidth, outputHeight);
        // The bitrate depends on the final size and the possibly lowered rate, so this call must
        // come after both the scaling and the rate steps.
        final int targetBitrate = MediaUtils.getBitrate(mime, outputWidth, outputHeight, encodeFrameRate);
        // Surface input means frames reach the encoder through a window surface instead of input
        // byte buffers, which is how the Renderer's EGL drawing feeds it.
        outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        outputFormat.setFloat(MediaFormat.KEY_FRAME_RATE, encodeFrameRate);
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, targetBitrate);
        // The interval is in seconds, so automatic key frames are rare. The Renderer requests a
        // sync frame itself about once per second of source time.
        outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 180);
        encoder = null;
        // A failure to create or configure gives null instead of an exception. A codec that was
        // created but failed to configure is released before null is returned.
        try {
            encoder = MediaCodec.createEncoderByType(mime);
        } catch (Exception e) {
        }
        if (encoder != null) {
            try {
                encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception e) {
                encoder.release();
                encoder = null;
            }
        }
        return encoder;
    }

    /**
     * Initializes the shared display, then creates a context and a window surface on the given
     * surface. It does not make them current; the drawing thread must call makeCurrent first.
     */
    public final void initEgl(Surface surface) {
        int[] version = new int[2];
        final EGLDisplay display = VideoEncoder.display;
        EGL14.eglInitialize(display, version, 0, version, 1);
        // Requests an 8-bit RGBA config with no depth or stencil buffer that can render ES 2 and
        // whose surfaces can feed a video encoder. Only the first matching config is kept.
        int[] attribList =
            {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 0,
                EGL14.EGL_STENCIL_SIZE, 0,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
            };
        EGLConfig[] egl_configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(display, attribList,
            0, egl_configs, 0, egl_configs.length, numConfigs, 0)) {
            throw new RuntimeException("Unable to find requested EGLConfig");
        }
        int[] attrib_list = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE};
        eglContext = EGL14.eglCreateContext(display, egl_configs[0], EGL14.EGL_NO_CONTEXT,
            attrib_list, 0);
        if (eglContext == null) {
            throw new RuntimeException("Unable to get EGL context");
        }
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreateWindowSurface(display, egl_configs[0], surface,
            surfaceAttribs, 0);
        if (eglSurface == null) {
            throw new RuntimeException("Unable to create input EGL surface");
        }
        EGL14.eglQueryContext(display, eglContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, version, 0);
    }


    /**
     * Synchronized, and does nothing when idle, so a second call is harmless. The worker threads
     * are stopped and joined before the codecs are stopped, so no worker is still using a codec
     * that is being released. The extractor is released without a null check, so it must be set
     * whenever the state is not idle.
     */
    public synchronized void release() {
        if (state == STATE_IDLE) {
            return;
        }
        if (state > STATE_CONFIGURED) {
            // Stop the worker threads and wait for them.
            stopping = true;
            joinThreads();
        }
        MediaCodec[] codecs = {decoder, encoder};
        for (MediaCodec codec : codecs) {
            if (codec != null) {
                // stop throws on a codec that was never started. The error is logged and the codec
                // is still released.
                try {
                    // MediaCodec  can't be stopped gracefully unless it has been started
                    codec.stop();
                } catch (Exception e) {
                    Log.e(TAG, "codec.stop");
                }
                codec.release();
            }
        }
        encoder = null;
        decoder = null;
        extractor.release();
        extractor = null;
        // EGL is torn down only if initEgl created a surface. The handles are reset to their NO_
        // values so a later check sees nothing to free.
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGLDisplay display = VideoEncoder.display;
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
            eglContext = EGL14.EGL_NO_CONTEXT;
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (decoderSurface != null) {
            decoderSurface.release();
            decoderSurface = null;
        }
        // Adds one permit before dropping the semaphore, so a caller blocked acquiring it can
        // continue.
        if (startGate != null) {
            startGate.release();
            startGate = null;
        }
        // Queued samples are dropped without being written, and clearing the listener stops any
        // later callback.
        bufferPool.clear();
        pendingSamples.clear();
        listener = null;
        state = STATE_IDLE;
    }

    /**
     * Joins the reader, muxer and render threads in that order. It does not set stopping itself,
     * so each join waits for that loop to end on its own unless stopping was set first. An
     * interrupt is logged and the next thread is joined.
     */
    public final void joinThreads() {
        Thread[] threads = {readerThread, muxerThread, renderThread};
        for (Thread thread : threads) {
            if (thread != null) {
                try {
                    thread.join();
                } catch (InterruptedException ie) {
                    Log.e(TAG, "cancel: join", ie);
                }
            }
        }
        renderThread = muxerThread = readerThread = null;
    }


    /**
     * Path of the MPEG-4 file. The Muxer creates the file only when the encoder reports its output
     * format.
     */
    public String outputPath;

    public Context context;


    public float frameRate;
    public int rotation;
    public int sourceWidth;
    public int sourceHeight;
    public long durationUs;


    /**
     * 0 unless signalError stored a failure code.
     */
    public volatile int errorCode = 0;
    /**
     * Only the Muxer checks this. While it is set, the Muxer sleeps in 10 ms steps and leaves
     * encoder output unread.
     */
    public volatile boolean paused = false;

    public MediaExtractor extractor;
    /**
     * Extractor track sent to the decoder. Samples from every other track go to pendingSamples
     * instead.
     */
    public int videoTrack;
    /**
     * When set, added to the muxer as a second track. When null, queued samples are read and
     * released without being written.
     */
    public MediaFormat audioFormat;

    public MediaFormat videoFormat;
    public int outputWidth;
    public int outputHeight;
    public float encodeFrameRate;

    public MediaCodec encoder, decoder;

    public Surface previewSurface;
    public ImageReader imageReader;
    public Surface decoderSurface;

    public volatile Listener listener;
    public Feeder feeder = new Feeder();
    public Renderer renderer = new Renderer();
    public Muxer muxer = new Muxer();
    public Thread readerThread, renderThread, muxerThread;

    /**
     * Each of the three runnables releases one permit as soon as it starts running.
     */
    public Semaphore startGate;

    /**
     * Set by release and signalError. Every worker loop tests it on each pass.
     */
    public volatile boolean stopping;

    /**
     * Supplies the buffers that carry non-video samples from the Feeder to the Muxer. The Muxer
     * returns each one after writing it.
     */
    public BufferPool bufferPool = new BufferPool();

    /**
     * The Feeder thread adds to this queue and the Muxer thread polls it. An entry whose
     * trackIndex is -1 marks the end.
     */
    public ConcurrentLinkedQueue<BufferPool.PooledBuffer> pendingSamples =
        new ConcurrentLinkedQueue<>();

    /**
     * Trim window in milliseconds. trimStartMs is subtracted from every timestamp as it stands;
     * trimEndMs applies only when positive.
     */
    public long trimStartMs = -1;

    public long trimEndMs   = -1;

    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;

    public EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;


    /**
     * Both callbacks run on the Muxer thread.
     */
    public interface Listener {
        void onPresentationTime(long presentationTimeUs);

        /*
         * 0 when the output is complete, otherwise an error code
         */
        void onStatus(int errcode);
    }

    public class Feeder implements Runnable {
        /**
         * Scratch buffer reused for each non-video sample before the sample is copied into a
         * pooled buffer obtained for its size.
         */
        public ByteBuffer sampleBuffer = ByteBuffer.allocateDirect(1024 * 1024);
        /**
         * Set when the next video sample lies past the trim end. This separates an input that has
         * finished from a decoder that merely had no free input buffer.
         */
        public boolean inputEnded = false;

        @Override
        public void run() {
            inputEnded = false;
            // Signal that this thread is running
            startGate.release();
            for (; !stopping; ) {

                boolean gotData = false;
                if (!stopping) {
                    int trackIndex = extractor.getSampleTrackIndex();
                    // A negative index means the extractor has run out of samples. gotData then
                    // stays false, so end-of-stream is sent and the loop ends.
                    if (trackIndex >= 0) {
                        long presentationTimeUs = extractor.getSampleTime();
                        if (trackIndex != videoTrack) {
                            sampleBuffer.clear();
                            int size = extractor.readSampleData(sampleBuffer, 0);
                            BufferPool.PooledBuffer pb = bufferPool.obtain(size);
                            pb.trackIndex = trackIndex;
                            pb.data.put(sampleBuffer);

                            MediaCodec.BufferInfo info = pb.info;
                            // Shifts the sample by the trim start; 5,000,000 us with trimStartMs 2000
                            // becomes 3,000,000 us. A sample before the trim start is dropped.
                            presentationTimeUs = presentationTimeUs - 1000 * trimStartMs;
                            // The extractor must still be advanced here; otherwise the same early
                            // sample would be read again on every pass.
                            if (presentationTimeUs < 0) {
                                bufferPool.release(pb);
                                extractor.advance();
                                continue;
                            }
                            info.presentationTimeUs = presentationTimeUs;
                            info.size = size;
                            info.flags = extractor.getSampleFlags();
                            pendingSamples.add(pb);
                            extractor.advance();
                            gotData = true;
                        } else {
                            // A false result has two causes. If the sample lies past the trim end,
                            // inputEnded is set, so end-of-stream follows. If no decoder input
                            // buffer was free within 10 ms, gotData becomes true and the same
                            // sample is retried on the next pass without advancing.
                            gotData = feedDecoder(decoder, extractor);
                            if (gotData) {
                                extractor.advance();
                            } else {
                                gotData = !inputEnded;
                            }
                        }
                    }
                } else {
                    gotData = true;
                }
                // Reached at extractor end or trim end. putEos blocks until the decoder takes the
                // end-of-stream flag.
                if (!gotData) {
                    putEos(decoder);
                    break;
                }
            }
            // See Muxer.drainSamples method
            BufferPool.PooledBuffer pb = bufferPool.obtain(1);
            pb.trackIndex = -1;
            pendingSamples.add(pb);
        }

        /**
         * Returns true only when the current sample was queued to the decoder. For example, with
         * trimEndMs 10000, a sample at 10,000,001 us ends the input. Video timestamps are not
         * shifted here; the Renderer subtracts the trim start later.
         */
        private boolean feedDecoder(MediaCodec decoder, MediaExtractor extractor) {
            long presentationTimeUs = extractor.getSampleTime();
            if (trimEndMs > 0 && presentationTimeUs > 1000 * trimEndMs) {
                inputEnded = true;
                return false;
            }
            int flags = 0;
            // The extractor's sync flag is passed on to the decoder as the key-frame flag.
            if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
            }
            int ix = decoder.dequeueInputBuffer(10 * 1000);
            if (ix >= 0) {
                ByteBuffer inputBuffer = decoder.getInputBuffer(ix);
                // Reads straight into the decoder's input buffer. A negative size is treated as an
                // error, since the extractor still reported a track.
                int size = extractor.readSampleData(inputBuffer, 0);
                if (size < 0) {
                    throw new RuntimeException("readSampleData returned " + size);
                }
                decoder.queueInputBuffer(ix, 0, size, presentationTimeUs, flags);
                return true;
            }
            return false;
        }

        /**
         * Waits without a time limit for an input buffer and queues an empty buffer flagged
         * end-of-stream. The decoder passes that flag to the Renderer, which then signals end of
         * input to the encoder.
         */
        private void putEos(MediaCodec decoder) {
            int ix = decoder.dequeueInputBuffer(-1);
            if (ix >= 0) {
                ByteBuffer inputBuffer = decoder.getInputBuffer(ix);
                inputBuffer.clear();
                decoder.queueInputBuffer(ix, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                throw new RuntimeException("putEos: unable to get an input buffer");
            }
        }
    }

    public class Muxer implements Runnable {

        /**
         * Writes the queued samples. Returns false once the end marker has been reached.
         */
        public boolean drainSamples(MediaMuxer muxer, int audioTrackIndex) {
            for (; ; ) {
                BufferPool.PooledBuffer pb = pendingSamples.poll();
                if (pb == null) {
                    return true;
                }
                if (pb.trackIndex < 0) {
                    break;
                }
                // put left the position at the end of the copied data. flip makes the buffer
                // readable from 0 up to that point, so the whole sample is written.
                pb.data.flip();
                MediaCodec.BufferInfo info = pb.info;
                if (audioTrackIndex >= 0) {
                    muxer.writeSampleData(audioTrackIndex, pb.data, info);
                }
                bufferPool.release(pb);
            }
            return false;
        }

        /**
         * Stops every worker through the shared flag, marks the work done and reports the code. It
         * is called only from the Muxer thread.
         */
        public void signalError(int errcode) {
            stopping = true;
            state = STATE_DONE;
            errorCode = errcode;
            if (listener != null) {
                listener.onStatus(errcode);
            }
        }

        @Override
        public void run() {
            startGate.release();
            boolean gotSample = false;
            boolean audioDone = false;
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            MediaMuxer muxer = null;
            int audioTrackIndex = -1;
            int videoTrackIndex = -1;

            for (; !stopping; ) {
                if (paused) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                    continue;
                }
                int index;
                try {
                    index = encoder.dequeueOutputBuffer(bufferInfo, 10 * 1000);
                } catch (IllegalStateException e) {
                    // Codec has entered error state.
                    Log.e(TAG + ".Mux", "Encode.dequeueOutputBuffer", e);
                    signalError(ERROR_MSG_MUX);
                    break;
                }
                if (index >= 0) {
                    // Codec-config buffers are skipped because the muxer takes that data from the
                    // output format added as a track.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        encoder.releaseOutputBuffer(index, false);
                        continue;
                    }
                    // The encoder's end-of-stream reports success. Any remaining queued samples
                    // are then drained after the loop.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        encoder.releaseOutputBuffer(index, false);
                        state = STATE_DONE;
                        if (listener != null) {
                            listener.onStatus(0);
                        }
                        break;
                    }
                    // Writes all queued non-video samples just before each video frame, which
                    // interleaves the tracks. muxer is null until the format-change notice below,
                    // so that notice must come before the first data buffer.
                    if (!audioDone) {
                        audioDone = !drainSamples(muxer, audioTrackIndex);
                    }
                    long presentationTimeUs = bufferInfo.presentationTimeUs;
                    if (listener != null) {
                        listener.onPresentationTime(presentationTimeUs);
                    }
                    ByteBuffer outputBuffer = encoder.getOutputBuffer(index);
                    muxer.writeSampleData(videoTrackIndex, outputBuffer, bufferInfo);
                    gotSample = true;
                    encoder.releaseOutputBuffer(index, false);
                } else {
                    if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        ; // nothing, retry and wait for data
                    } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // Creates the muxer and adds the encoder's actual output format as the
                        // first track and the audio format as the second. A rejected video track
                        // is fatal. A rejected audio track leaves audioTrackIndex at -1, so audio
                        // samples are then dropped.
                        MediaFormat encoder_format = encoder.getOutputFormat();
                        // Initialize muxer
                        try {
                            muxer = new MediaMuxer(outputPath,
                                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                        } catch (IOException e) {
                            Log.e(TAG + ".Mux",
                                "Unable to create MediaMuxer " + e);
                            signalError(ERROR_MSG_MUX);
                            break;
                        }
                        List<MediaFormat> formats = new ArrayList<>();
                        formats.add(encoder_format);
                        if (audioFormat != null) {
                            formats.add(audioFormat);
                        }
                        boolean muxerStarted = true;
                        for (int i = 0; i < formats.size(); ++i) {
                            boolean isVideo = i == 0;
                            MediaFormat format = formats.get(i);
                            int track = -1;
                            try {
                                track = muxer.addTrack(format);
                            } catch (IllegalStateException e) {
                                Log.e(TAG + ".Mux", "Muxer.addTrack", e);
                            }
                            if (track >= 0) {
                                if (isVideo) {
                                    videoTrackIndex = track;
                                } else {
                                    audioTrackIndex = track;
                                }
                            } else {
                                if (isVideo) {
                                    Log.e(TAG + ".Mux", "Muxer did not accept video: " + format
                                        .getString(MediaFormat.KEY_MIME));
                                    muxerStarted = false;
                                    break;
                                } else {
                                    Log.w(TAG + ".Mux", "Muxer did not accept audio: " + format
                                        .getString(MediaFormat.KEY_MIME));
                                }
                            }
                        }
                        if (muxerStarted) {
                            muxer.start();
                        } else {
                            muxer.release();
                            muxer = null;
                            signalError(ERROR_MSG_MUX);
                            break;
                        }
                    }
                }
            }
            // Polls every 10 ms until the Feeder's end marker has been consumed, so every queued
            // sample is written or released. stop is attempted only after at least one video
            // sample was written, and any error from it is logged.
            if (muxer != null) {
                for (; !audioDone; ) {
                    audioDone = !drainSamples(muxer, audioTrackIndex);
                    if (!audioDone) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                if (gotSample) {
                    try {
                        muxer.stop();
                    } catch (Exception e) {
                        Log.w(TAG + ".Mux", e);
                    }
                }
                muxer.release();
            }
        }
    }

    /**
     * Runs on its own thread. A separate looper thread receives the image reader's callbacks while
     * this thread waits for frames.
     */
    public class Renderer implements Runnable, ImageReader.OnImageAvailableListener {
        public HandlerThread looperThread;
        public Handler      handler;
        public Object lock = new Object();
        /**
         * Set by the callback and cleared before each frame is released for rendering. Because it
         * is checked before waiting, a notify that arrives before the wait starts is not lost.
         */
        public volatile boolean frameReady = false;

        /*
         * Note: runs on looper thread
         */
        @Override
        public void onImageAvailable(ImageReader reader) {
            frameReady = true;
            synchronized (lock) {
                lock.notify();
            }
        }

        @Override
        public void run() {
            // Passing this bundle to setParameters asks the encoder to make the next frame a sync
            // frame.
            final Bundle control = new Bundle();
            control.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            // Signal that this thread is running
            startGate.release();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            looperThread = new HandlerThread(TAG + "/Looper");
            looperThread.start();
            handler = new Handler(looperThread.getLooper());
            imageReader.setOnImageAvailableListener(this, handler);
            // Binds the encoder's EGL surface and context to this thread before the engine is set
            // up and draws.
            makeCurrent(VideoEncoder.this, true);
            final Engine engine = new Engine(context);
            engine.setMode(1);
            engine.setSync(false);
            engine.resume();
            engine.context("");
            engine.surface(outputWidth, outputHeight);
            engine.setPreview(sourceWidth, sourceHeight, rotation, false);

            engine.setReady(true);
            // nanotime is the timestamp of the last accepted frame, syncNanotime the time of the
            // last sync request, and presentationTimeNano the frame waiting to be drawn, with -1
            // meaning none.
            long nanotime = -1, frameTimeMs = -1;
            long presentationTimeNano = -1;
            long syncNanotime = -1;
            for (; !stopping; ) {
                // A frame handed to the engine on one pass is drawn at the start of the next. The
                // timestamp is attached to the surface before eglSwapBuffers sends the frame to
                // the encoder.
                if (presentationTimeNano >= 0) {
                    // Draw the last frame handed to the engine and send it to the encoder
                    engine.waitForRects();

                    try {Thread.sleep(17);} catch (Exception e) {}

                    engine.draw();
                    EGLExt.eglPresentationTimeANDROID(display, eglSurface, presentationTimeNano);
                    EGL14.eglSwapBuffers(display, eglSurface);
                    presentationTimeNano = -1;
                }
                final long TIMEOUT_US = 10000;
                int outputIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outputIndex >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        decoder.releaseOutputBuffer(outputIndex, false);
                        continue;
                    }
                    // Any frame handed to the engine has already been drawn at the top of this
                    // pass. The encoder's end-of-stream then reaches the Muxer, which finishes the
                    // file.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        decoder.releaseOutputBuffer(outputIndex, false);
                        encoder.signalEndOfInputStream();
                        break;
                    }

                    // frameReady is cleared before releasing with rendering on, so the callback
                    // for this frame cannot be missed. The wait runs in 10 ms steps so that
                    // stopping is noticed.
                    frameReady = false;
                    decoder.releaseOutputBuffer(outputIndex, true);
                    synchronized (lock) {
                        while (!frameReady && !stopping) {
                            try {
                                lock.wait(10);
                            } catch (InterruptedException e) {

                            }
                        }
                    }
                    if (stopping) break;
                    Image image = imageReader.acquireNextImage();
                    if (image == null) {
                        continue;
                    }
                    final long imageNanos = image.getTimestamp();
                    // ignore early frames
                    if (imageNanos < 1000000 * trimStartMs) {
                        image.close();
                        continue;
                    }

                    // A frame after the trim end stops the render loop.
                    if (trimEndMs > 0 && imageNanos > 1000000 * trimEndMs) {
                        image.close();
                        break;
                    }
                    // Skip frames less than 20 ms after the last rendered one
                    boolean outputRenderEnabled = nanotime < 0 || imageNanos >= nanotime + 20000000;
                    if (outputRenderEnabled) {
                        nanotime = imageNanos;
                    } else {
                        // Too close to the previous frame
                        image.close();
                        continue;
                    }

                    // The first accepted frame always requests a sync frame. After that, the first
                    // frame at least 1 s after the last request does.
                    boolean sync = (syncNanotime >= 0 && imageNanos < syncNanotime + 1000000000) ? false : true;
                    if (sync) {
                        encoder.setParameters(control);
                        syncNanotime = imageNanos;
                    }
                    // Shifts the timestamp so the output starts near zero. For example, 5.5 s with
                    // trimStartMs 2000 gives 3.5 s, and a negative result is clamped to 0.
                    presentationTimeNano = imageNanos - 1000000 * trimStartMs;
                    if (presentationTimeNano < 0) {
                        presentationTimeNano = 0;
                    }
                    // The engine gets the unshifted source time in milliseconds.
                    frameTimeMs = imageNanos / 1000000;
                    int width = image.getWidth();
                    int height = image.getHeight();
                    // Reads three YUV planes. The U and V strides are both taken from plane 1.
                    Image.Plane[] planes = image.getPlanes();
                    int rowStride = planes[0].getRowStride();
                    int uvRowStride = planes[1].getRowStride();
                    int uvPixelStride = planes[1].getPixelStride();
                    ByteBuffer yPlane = planes[0].getBuffer();
                    ByteBuffer uPlane = planes[1].getBuffer();
                    ByteBuffer vPlane = planes[2].getBuffer();
                    engine.videoFrame(width, height, rowStride, uvRowStride, uvPixelStride,
                        yPlane, uPlane, vPlane, frameTimeMs);
                    image.close();
                }
            }
            // Unbinds the EGL context so release can destroy it from another thread, then stops
            // the looper and waits for it to end.
            engine.pause();
            makeCurrent(VideoEncoder.this, false);
            looperThread.quitSafely();
            try {
                looperThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG + ".Render", "stopLooperThread", e);
            }
        }
    }
}
