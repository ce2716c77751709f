/*
 * Gives a video a voice effect in two passes that share state. load decodes the first audio track
 * with MediaExtractor and MediaCodec, averages its channels to mono and cuts the result into
 * frameSize blocks. save re-encodes those blocks as AAC, passing each one through the engine when
 * pitch is not 1, and copies the source's video track unchanged into the same MP4. load sets
 * sampleRate, which save then uses for the encoder format and the timestamps, so load should run
 * first. listener must also be a Context, because save casts it to one to get the engine.
 */
package app.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.util.Log;

import com.pridatix.camera.Engine;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.List;

/**
 * Voice effect of a video: decodes its audio track into mono frames for a preview, and writes a
 * copy of the video whose voice is the frames pitch-shifted by the engine's audioFx. Both run on
 * the caller's thread and report through the listener on handler.
 */
public class AudioFx {
    private static final String TAG = "AudioFx";

    /**
     * Each callback is posted on handler after its pass, on success and on failure alike.
     */
    public interface AudioFxListener {
        void onLoaded(boolean success);
        void onSaved(boolean success, String filename);
    }

    /** One block of frameSize mono 16-bit samples. */
    public static class AudioFrame {
        public short[] samples;
    }

    /** The activity, which is also the context of the engine. */
    public final AudioFxListener listener;
    public final Handler handler;
    /**
     * Samples per block, used for the blocks built by load and for the engine setup in save.
     */
    public final int frameSize;
    /**
     * save reads this once per block, so a change made while saving applies from the next block
     * on.
     */
    public volatile float pitch = 1.0f;
    /** Sample rate of the last loaded track; the saved voice keeps it. */
    public int sampleRate = 44100;

    public AudioFx(AudioFxListener listener, Handler handler, int frameSize) {
        this.listener = listener;
        this.handler = handler;
        this.frameSize = frameSize;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    /** Appends the audio track of path to frames (stereo mixed down to mono). */
    public void load(final List<AudioFrame> frames, String path) {
        // Stays false unless the decode reaches end of stream, including when the file has no
        // audio track.
        boolean success = false;
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            MediaFormat format = selectTrack(extractor, path, "audio");
            if (format != null) {
                // The decoded PCM is interleaved with this many samples per instant, and they are
                // averaged into one.
                int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                // Overwritten on every load, so save encodes at the rate of the most recent track.
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                decoder.configure(format, null, null, 0);
                decoder.start();
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                short[] frame = new short[frameSize];
                int filled = 0;
                boolean inputDone = false;
                while (true) {
                    if (!inputDone) {
                        // Waits up to 10 ms for an input buffer, and on timeout goes on to drain
                        // output so the codec cannot stall.
                        int in = decoder.dequeueInputBuffer(10000);
                        if (in >= 0) {
                            int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                            // A negative size marks the end of the track, which is queued as an
                            // empty buffer flagged end of stream so the decoder flushes its last
                            // output.
                            inputDone = size < 0;
                            decoder.queueInputBuffer(in, 0, inputDone ? 0 : size, inputDone ? 0 : extractor.getSampleTime(),
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                            if (!inputDone)
                                extractor.advance();
                        }
                    }
                    // Negative results, such as a timeout or a format change, carry no data, and
                    // the loop keeps polling until the end-of-stream output arrives.
                    int out = decoder.dequeueOutputBuffer(info, 10000);
                    if (out < 0)
                        continue;
                    ByteBuffer buffer = decoder.getOutputBuffer(out);
                    // The limit is set before the position so the position never lies past the old
                    // limit.
                    buffer.limit(info.offset + info.size);
                    buffer.position(info.offset);
                    ShortBuffer shorts = buffer.order(ByteOrder.nativeOrder()).asShortBuffer();
                    // Takes one interleaved group per output sample, e.g. stereo 1000 and -200
                    // give (1000 + -200) / 2 = 400. Integer division truncates toward zero.
                    while (shorts.remaining() >= channels) {
                        int sum = 0;
                        for (int c = 0; c < channels; ++c)
                            sum += shorts.get();
                        frame[filled++] = (short) (sum / channels);
                        if (filled == frameSize) {
                            // The filled array is kept by the list, so a new one is allocated and
                            // not reused.
                            addFrame(frames, frame);
                            frame = new short[frameSize];
                            filled = 0;
                        }
                    }
                    decoder.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                        break;
                }
                // The last block is padded with silence.
                if (filled > 0)
                    addFrame(frames, frame);
                success = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "load", e);
        }
        // Releases run after a failure too, and the decoder is released only if it was created.
        if (decoder != null)
            decoder.release();
        extractor.release();
        final boolean result = success;
        handler.post(() -> listener.onLoaded(result));
    }

    /** Opens path and selects its first track whose MIME type starts with kind; null if none. */
    private static MediaFormat selectTrack(MediaExtractor extractor, String path, String kind) throws IOException {
        extractor.setDataSource(path);
        for (int i = 0; i < extractor.getTrackCount(); ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            // Track MIME types begin with "audio/" or "video/", so a prefix match picks the first
            // track of that kind.
            if (format.getString(MediaFormat.KEY_MIME).startsWith(kind)) {
                extractor.selectTrack(i);
                return format;
            }
        }
        return null;
    }

    private static void addFrame(List<AudioFrame> frames, short[] samples) {
        AudioFrame frame = new AudioFrame();
        frame.samples = samples;
        frames.add(frame);
    }

    /**
     * Writes dstPath: the video track of srcPath, and the frames pitch-shifted by pitch as an AAC
     * voice track.
     */
    public void save(List<AudioFrame> frames, String srcPath, final String dstPath) {
        boolean success = false;
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        Engine engine = null;
        try {
            // Null when the source has no video track, and the output then holds only the voice.
            MediaFormat videoFormat = selectTrack(extractor, srcPath, "video");
            // Mono AAC-LC at 128 kbit/s, at the rate the last load found.
            MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, 1);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
            encoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Copies the source rotation so the output plays with the same orientation.
            if (videoFormat != null && videoFormat.containsKey(MediaFormat.KEY_ROTATION))
                muxer.setOrientationHint(videoFormat.getInteger(MediaFormat.KEY_ROTATION));
            // Throws ClassCastException, caught below, if the listener is not a Context.
            engine = Engine.get((Context) listener);
            engine.audioFxBegin(frameSize, 0);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // The remaining samples of the current transformed block, carried over between input
            // buffers.
            ShortBuffer pending = null;
            int next = 0;
            // Presentation time in microseconds of the next input buffer.
            long pts = 0;
            int audioTrack = -1;
            int videoTrack = -1;
            boolean inputDone = false;
            while (true) {
                // Each frame is transformed once, then fed in pieces that fit the input buffers.
                if (!inputDone) {
                    int in = encoder.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        ByteBuffer input = encoder.getInputBuffer(in);
                        input.clear();
                        int count = 0;
                        // Two bytes per sample, filled until the buffer is full or the blocks run
                        // out.
                        while (input.remaining() >= 2) {
                            if (pending == null || !pending.hasRemaining()) {
                                if (next == frames.size())
                                    break;
                                // Cloned so the transform never changes the loaded blocks, which
                                // stay valid for the preview or another save.
                                short[] samples = frames.get(next++).samples.clone();
                                if (pitch != 1.0f)
                                    engine.audioFxTransform(pitch, samples);
                                pending = ShortBuffer.wrap(samples);
                            }
                            input.order(ByteOrder.nativeOrder()).putShort(pending.get());
                            ++count;
                        }
                        // An empty buffer means every block has been fed, so it becomes the
                        // end-of-stream marker. With no blocks at all, the very first buffer ends
                        // the stream.
                        inputDone = count == 0;
                        encoder.queueInputBuffer(in, 0, count * 2, pts,
                            inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        // For example, 1024 samples at 44100 Hz add 1024000000 / 44100 = 23219 µs,
                        // truncated.
                        pts += count * 1000000L / sampleRate;
                    }
                }
                int out = encoder.dequeueOutputBuffer(info, 10000);
                // The muxer needs the encoder's actual output format, and every track must be
                // added before start, so both tracks are added here, once.
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    audioTrack = muxer.addTrack(encoder.getOutputFormat());
                    if (videoFormat != null)
                        videoTrack = muxer.addTrack(videoFormat);
                    muxer.start();
                } else if (out >= 0) {
                    // Config buffers are skipped because the format added above already carries
                    // them. Empty buffers are skipped too.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0)
                        muxer.writeSampleData(audioTrack, encoder.getOutputBuffer(out), info);
                    encoder.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                        break;
                }
            }
            // The video samples are copied unchanged after the voice.
            if (videoFormat != null) {
                // One buffer is reused for every video sample, and each sample is read to its
                // start.
                ByteBuffer sample = ByteBuffer.allocate(1024 * 1024);
                MediaCodec.BufferInfo sampleInfo = new MediaCodec.BufferInfo();
                int size;
                // The extractor has only selected the video track and not read it, so this copies
                // it from its first sample.
                while ((size = extractor.readSampleData(sample, 0)) >= 0) {
                    // The source timestamp and flags, including key frames, are kept.
                    sampleInfo.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
                    muxer.writeSampleData(videoTrack, sample, sampleInfo);
                    sample.clear();
                    extractor.advance();
                }
            }
            // Finishes the MP4. It is reached only if encoding and copying both succeeded.
            muxer.stop();
            success = true;
        } catch (Exception e) {
            Log.e(TAG, "save", e);
        }
        // Cleanup also runs after an exception, and each step is skipped if its object was never
        // created.
        if (engine != null)
            engine.audioFxEnd();
        if (muxer != null)
            muxer.release();
        if (encoder != null)
            encoder.release();
        extractor.release();
        final boolean result = success;
        // dstPath is reported even when the save failed.
        handler.post(() -> listener.onSaved(result, dstPath));
    }
}
