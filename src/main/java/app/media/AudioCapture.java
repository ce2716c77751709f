/*
 * Records 16-bit PCM from the microphone at 44.1 kHz and feeds it to a MediaCodec encoder on its
 * own thread. createRecorder builds the AudioRecord. run needs encoder set and recording true; it
 * copies each block read into an encoder input buffer, timestamped from elapsed time, and queues
 * end of stream once recording turns false. stop clears that flag under stateLock and joins the
 * thread field, which must hold the thread running run; release then frees the AudioRecord.
 */
package app.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Captures microphone audio and feeds it to an encoder.
 */
public class AudioCapture implements Runnable {
    public AudioRecord recorder;
    public MediaCodec encoder;

    /**
     * Polled by the capture loop; volatile so that stop's write from another thread ends the loop.
     */
    public volatile boolean recording;
    public volatile Thread thread;
    public int state;
    public Object stateLock;
    /**
     * run notifies this lock first, so a thread waiting on it resumes once capture has started.
     */
    public Object startLock;

    public AudioCapture() {
        state = RECORDER_STATE_NULL;
        stateLock = new Object();
        startLock = new Object();
    }

    /**
     * Releases AudioRecorder.
     */
    public void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        state = RECORDER_STATE_NULL;
    }

    /**
     * Stops the thread.
     */
    public void stop() {
        if (recorder == null) {
            return;
        }

        synchronized (stateLock) {
            recording = false;
            try {
                // Waits until run has queued end of stream before the encoder reference is
                // dropped.
                thread.join();
            } catch (InterruptedException e) {
                Log.w(TAG, "join interrupted", e);
            }

            encoder = null;
        }
    }

    private static final String TAG = "AudioRecorder";

    private static final int SAMPLE_RATE = 44100;

    private static final int RECORDER_STATE_NULL          = 0;

    public final boolean createRecorder(int channelConfig) {
        final int minBufferSize
                = AudioRecord.getMinBufferSize(SAMPLE_RATE, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

        try {
            // The record buffer is ten times the platform minimum, e.g. 40960 bytes when the
            // minimum is 4096.
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize*10);
        }
        catch (IllegalArgumentException iae) {
            Log.e(TAG, "AudioRecorder", iae);
        }

        return (recorder != null);
    }

    @Override
    public void run() {
        synchronized (startLock) {
            startLock.notify();
        }

        ByteBuffer[] encInputBuffers = encoder.getInputBuffers();
        int silentCount = 0;
        // Each read is sized to the first encoder input buffer's capacity, so one block fills one
        // input buffer.
        final int captureSize = encInputBuffers[0].capacity();

        // Capture buffer, and a silent buffer sent in place of the first captured frames
        ByteBuffer captureBuffer = ByteBuffer.allocateDirect(captureSize);
        final ByteBuffer nullBuffer = ByteBuffer.allocateDirect(captureSize);
        nullBuffer.position(captureSize);
        // allocateDirect zero-fills, and position-then-flip sets the limit to captureSize, so each
        // put copies a full block of zeros.
        nullBuffer.flip();

        recorder.startRecording();
        long startTime = System.nanoTime();
        long inTime = 0;

        // Main loop
        recorder.startRecording();
        while (recording) {
            // Check audio
            int nRead = recorder.read(captureBuffer, captureSize);
            if (nRead <= 0) {
                continue;
            }

            int inBufferId = -1;
            while (inBufferId < 0) {
                inBufferId = encoder.dequeueInputBuffer(10000);
            }
            ByteBuffer inBuffer = encInputBuffers[inBufferId];
            captureBuffer.position(nRead);
            captureBuffer.flip();
            inBuffer.rewind();
            // Captured audio is copied in only once silentCount exceeds 3; the first four passes copy
            // from nullBuffer instead.
            if (silentCount>3) {
                inBuffer.put(captureBuffer);
            }
            else {
                inBuffer.put(nullBuffer);
                nullBuffer.rewind();
                ++silentCount;
            }
            // inTime is updated after queueing, so the first buffer gets 0 and each later one the
            // elapsed microseconds at the previous submission, e.g. 23000 if that was 23 ms after
            // start.
            encoder.queueInputBuffer(inBufferId, 0, nRead, inTime, 0);
            inTime = (System.nanoTime() - startTime)/1000;
        }

        recorder.stop();

        // Signal end of stream to the encoder
        int inBufferId = -1;
        while (inBufferId < 0) {
            inBufferId = encoder.dequeueInputBuffer(10000);
        }

        encInputBuffers[inBufferId].clear();
        encoder.queueInputBuffer(inBufferId, 0, 0, inTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
}
