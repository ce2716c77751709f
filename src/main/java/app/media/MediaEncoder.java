/*
 * Runs a looper thread that drains a MediaCodec video encoder into a MediaMuxer, and an audio
 * encoder too when state is not STATE_VIDEO. run() prepares the looper, creates the
 * MessageHandler, sets started and notifies startLock, then loops. Message 2 drains without end of
 * stream. Message 1, sent by stop(), signals end of input to the video codec, drains to the end
 * and quits the looper; stop() then joins the thread and releases the muxer. startMuxer adds the
 * tracks and starts the muxer once, after each codec it needs has reported its output format.
 */
package app.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import app.util.Strings;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/** Thread for asynchronous encoding. */
public class MediaEncoder implements Runnable {
    private static final String LOG_TAG = "MediaEncoder";

    /**
     * The only state constant; any other value in state makes startMuxer use both the video and
     * the audio encoder.
     */
    private static final int STATE_VIDEO = 0;

    /**
     * Selectors for drainEncoder and waitForFormat; any value other than ENCODER_AUDIO picks the
     * video codec.
     */
    private static final int ENCODER_VIDEO = 1;
    private static final int ENCODER_AUDIO = 2;

    public EGLDisplay eglDisplay;
    public EGLSurface eglSurface;

    public Object stopLock = new Object();
    public Object startLock = new Object();
    public int state = STATE_VIDEO;

    public Surface inputSurface;
    public boolean running;
    public boolean started;
    public Thread thread;
    /**
     * volatile because run() assigns it on the encoder thread while stop() reads it on the
     * caller's thread.
     */
    public volatile MessageHandler handler;
    public MediaCodec.BufferInfo bufferInfo, audioBufferInfo;
    public MediaCodec videoCodec;
    public MediaCodec audioCodec;
    public MediaMuxer muxer;
    public boolean muxerStarted;
    public int videoTrack;
    public int audioTrack;
    public MediaFormat videoFormat, audioFormat;
    /**
     * Time of the last audio sample written, kept so that each audio sample goes to the muxer with
     * a later time than the one before.
     */
    public long lastAudioTimeUs;

    public static void startMuxer(MediaEncoder encoder, boolean eos) {
        // Only the video encoder is used while the state is STATE_VIDEO.
        boolean videoOnly = encoder.state == STATE_VIDEO;
        if (!videoOnly) {
            // waitForFormat returns null after a 10 ms wait with no format, so this loop spins
            // until each encoder has reported; a format already held is not asked for again.
            while (encoder.videoFormat == null || encoder.audioFormat == null) {
                if (encoder.videoFormat == null) {
                    encoder.videoFormat = encoder.waitForFormat(ENCODER_VIDEO);
                }

                if (encoder.audioFormat == null) {
                    encoder.audioFormat = encoder.waitForFormat(ENCODER_AUDIO);
                }
            }
        } else {
            while (encoder.videoFormat == null) {
                encoder.videoFormat = encoder.waitForFormat(ENCODER_VIDEO);
            }
        }

        // Tracks can only be added before the muxer starts, so this block runs once; later calls
        // go straight to draining.
        if (!encoder.muxerStarted) {
            encoder.videoTrack = encoder.muxer.addTrack(encoder.videoFormat);
            if (!videoOnly) {
                encoder.audioTrack = encoder.muxer.addTrack(encoder.audioFormat);
            }

            encoder.muxer.start();
            encoder.muxerStarted = true;
        }

        // Audio is drained before video, and both drains get the same eos flag.
        if (!videoOnly) {
            encoder.drainEncoder(ENCODER_AUDIO, eos);
        }

        encoder.drainEncoder(ENCODER_VIDEO, eos);
    }

    public final void drainEncoder(int encoderType, boolean eos) {
        MediaCodec codec;
        MediaCodec.BufferInfo bufferInfo;

        // Each codec keeps its own info, so only its own end of stream ends its drain.
        if (encoderType == ENCODER_AUDIO) {
            codec = audioCodec;
            bufferInfo = audioBufferInfo;
        } else {
            codec = videoCodec;
            bufferInfo = this.bufferInfo;
        }

        // Only the video codec is told that input has ended; with eos set, the audio drain keeps
        // polling until the audio codec emits BUFFER_FLAG_END_OF_STREAM itself.
        if (eos && encoderType == ENCODER_VIDEO) {
            codec.signalEndOfInputStream();
        }

        ByteBuffer[] buffer = codec.getOutputBuffers();

        while (true) {
            // Waits up to 10000 microseconds (10 ms) for an output buffer.
            int index = codec.dequeueOutputBuffer(bufferInfo, 10000L);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without eos, an empty wait means all ready output has been drained, so the
                // method returns; with eos it keeps polling until end of stream.
                if (!eos) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                Log.w(LOG_TAG, "Encoder got INFO_OUTPUT_BUFFERS_CHANGED");
                buffer = codec.getOutputBuffers();
            } else {
                // waitForFormat consumes format changes before the muxer starts, so one arriving
                // here would come after the tracks are fixed, and it is treated as fatal.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    throw new RuntimeException("format changed twice");
                }

                if (index < 0) {
                    Strings.log("Unknown index from dequeueOutputBuffer: ", index, LOG_TAG);
                } else {
                    ByteBuffer out = buffer[index];
                    if (out == null) {
                        throw new RuntimeException(String.format("Null buffer from codec: media %d, ix %d", encoderType, index));
                    }

                    // Codec config data is not written as a sample: its size is set to 0 so the
                    // write below is skipped, but the buffer is still released.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size > 0) {
                        out.position(bufferInfo.offset);
                        out.limit(bufferInfo.offset + bufferInfo.size);
                        // The muxer gets increasing audio times. A repeated or earlier time is
                        // moved to 1000 us after the last one: with last 5000 and incoming 4800,
                        // the log says adding 1200 and the sample is written at 6000.
                        if (encoderType == ENCODER_AUDIO && bufferInfo.presentationTimeUs <= lastAudioTimeUs) {
                            Log.w(LOG_TAG, String.format("Fixing audio timestamp, adding %d us", lastAudioTimeUs + 1000L - bufferInfo.presentationTimeUs));
                            bufferInfo.presentationTimeUs = 1000L + lastAudioTimeUs;
                        }

                        muxer.writeSampleData(encoderType == ENCODER_AUDIO ? audioTrack : videoTrack, out, bufferInfo);
                        if (encoderType == ENCODER_AUDIO) {
                            lastAudioTimeUs = bufferInfo.presentationTimeUs;
                        }
                    }

                    // Every dequeued buffer is handed back to the codec, whether or not it was
                    // written; render is false because an encoder has nothing to display.
                    codec.releaseOutputBuffer(index, false);
                }
            }

            // Checked after every dequeue; on INFO_TRY_AGAIN_LATER the info still holds the flags
            // of the previous buffer.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                if (!eos) {
                    Strings.log("Unexpected EOS from codec ", encoderType, LOG_TAG);
                }
                return;
            }
        }
    }

    /**
     * Polls the chosen codec once for up to 10 ms. It returns the output format on
     * INFO_OUTPUT_FORMAT_CHANGED and null on try-again, and it throws on any other index, such as
     * a data buffer.
     */
    public final MediaFormat waitForFormat(int encoderType) {
        int ix;
        MediaCodec codec;

        if (encoderType == ENCODER_AUDIO) {
            codec = audioCodec;
        } else {
            codec = videoCodec;
        }

        // Uses the video bufferInfo for both codecs; only the returned index is examined here.
        ix = codec.dequeueOutputBuffer(bufferInfo, 10000L);
        if (ix != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && ix != MediaCodec.INFO_TRY_AGAIN_LATER) {
            throw new RuntimeException(Strings.concat("Unexpected buffer index ", ix));
        }

        if (ix == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            return codec.getOutputFormat();
        }
        return null;
    }

    /**
     * Releases the muxer and both codecs, each only if present, then destroys the EGL surface and
     * releases the input surface. The codec fields are set to null, so a second call skips them.
     */
    public void release() {
        releaseMuxer();

        if (videoCodec != null) {
            try {
                videoCodec.stop();
            } catch (Exception ex) {
                // Ignored, the codec is released anyway.
            }

            videoCodec.release();
            videoCodec = null;
        }
        if (audioCodec != null) {
            try {
                audioCodec.stop();
            } catch (Exception ex) {
                // Ignored, the codec is released anyway.
            }

            audioCodec.release();
            audioCodec = null;
        }
        if (eglDisplay != null && eglSurface != null) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
        }
        if (inputSurface != null) {
            inputSurface.release();
        }
    }

    public final void releaseMuxer() {
        if (muxer != null) {
            // MediaMuxer.stop is only valid after start, hence the muxerStarted guard; a failing
            // stop is logged and release still runs.
            if (muxerStarted) {
                try {
                    muxer.stop();
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "MediaMuxer.stop", ex);
                }
            }
            muxer.release();
            muxer = null;
        }
    }

    /**
     * Blocks the caller until the encoder thread has done its final drain, then releases the
     * muxer. If the encoder is not running, it logs and returns; stopLock makes concurrent calls
     * run one at a time, so a second call sees running as false.
     */
    public void stop() {
        synchronized (stopLock) {
            if (!running) {
                Log.e(LOG_TAG, "stop: not running");
                return;
            }

            if (handler == null) {
                throw new RuntimeException("handler is null");
            }

            // Message 1 makes the handler do the end-of-stream drain and then quit the looper.
            handler.sendMessage(handler.obtainMessage(1));

            try {
                // Returns once run() ends, which happens after Looper.loop stops on quit.
                thread.join();
            } catch (InterruptedException ignored) {
                Log.w(LOG_TAG, "join interrupted");
            }

            thread = null;
            running = false;

            releaseMuxer();
        }
    }

    /** Encoder run in the thread. */
    @Override
    public void run() {
        // Must come before the Handler is created, because the Handler binds to this thread's
        // looper.
        Looper.prepare();

        handler = new MessageHandler(this);

        // started is set under the same lock that notify uses, so a starter that checks started
        // while holding startLock cannot miss the signal.
        synchronized (startLock) {
            started = true;
            startLock.notify();
        }

        Looper.loop();

        handler = null;
    }

    public static class MessageHandler extends Handler {
        /**
         * Weak, so queued messages do not keep the encoder reachable; once it has been collected,
         * handleMessage logs and drops the message.
         */
        public WeakReference<MediaEncoder> encoderRef;

        public MessageHandler(MediaEncoder encoder) {
            this.encoderRef = new WeakReference<>(encoder);
        }

        @Override
        public void handleMessage(Message inputMessage) {

            int message = inputMessage.what;
            MediaEncoder encoder = encoderRef.get();

            if (encoder == null) {
                Log.w(LOG_TAG, "MessageHandler.handleMessage: encoder is null");
                return;
            }

            switch (message) {
                case 2:
                    MediaEncoder.startMuxer(encoder, false);
                    break;
                case 1:
                    MediaEncoder.startMuxer(encoder, true);
                    // Ends Looper.loop in run() after the final drain, which lets thread.join in
                    // stop() return.
                    Looper.myLooper().quit();
                    break;
                default:
                    throw new RuntimeException(Strings.concat("MediaEncoder: Unhandled msg; what=", message));
            }
        }
    }
}
