/*
 * Plays the audio track of a media Uri. A MediaExtractor feeds compressed samples to a MediaCodec
 * decoder on one worker thread, while a second thread drains the decoded 16-bit PCM, optionally
 * pitch-shifts it through Engine, and writes it to a streaming AudioTrack. start sets up the
 * extractor, codec, track and Engine effect state, launches both threads and waits until each has
 * begun. stop sets stopRequested, joins both threads and releases everything. Both workers share
 * the codec and extractor fields, and start refuses to run while playing is set.
 */
package app.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import com.pridatix.camera.Engine;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.Semaphore;

public class AudioPlayer {
	private static final String TAG = "AudioPlayer";

	public MediaExtractor extractor;
	public MediaFormat format = null;
	public int trackIndex = -1;
	public MediaCodec codec;
	public boolean playing;
	public int channelCount = 0;
	public AudioTrack track;
	public PlaybackListener listener;
	public volatile float pitch = 1.0f;
	public Engine audioEngine = null;
	public Context context;
	public Uri uri;
	public long startPosition;
	public Thread receiveThread, decodeThread;
	public volatile boolean stopRequested;
	public Semaphore startSignal;

	public interface PlaybackListener {
		void onCompletion();
		void onPosition(long pos);
	}

	public final void start(Context ctx, PlaybackListener listener, Uri uri, long start) {
		if (playing) {
			Log.e(TAG, "Already playing");
			return;
		}
		context = ctx.getApplicationContext();
		this.listener = listener;
		this.uri = uri;
		this.startPosition = start;
		extractor = new MediaExtractor();
		try {
			extractor.setDataSource(context.getApplicationContext(), this.uri, null);
		} catch(IOException e) {
			Log.e(TAG, "Unable to play", e);
			extractor.release();
			extractor = null;
			return;
		}
		final int tc = extractor.getTrackCount();
		format = null;
		trackIndex = -1;
		for (int i = 0; i < tc; ++i) {
			final MediaFormat df = extractor.getTrackFormat(i);
			// Later matches overwrite earlier ones, so the last audio track in the container is
			// the one played.
			if (df.getString(MediaFormat.KEY_MIME).startsWith("audio")) {
				format = df;
				trackIndex = i;
			}
		}
		if (format == null) {
			Log.e(TAG, "No audio track in " + this.uri);
			extractor.release();
			extractor = null;
			return;
		}
		final String mime = format.getString(MediaFormat.KEY_MIME);
		channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		// Only mono and stereo are accepted, since the channel mask below maps just those two
		// counts.
		if (channelCount < 1 || channelCount > 2) {
			Log.e(TAG, "Unsupported channel count " + channelCount);
			extractor.release();
			extractor = null;
			return;
		}
		final int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		extractor.selectTrack(trackIndex);
		try {
			codec = MediaCodec.createDecoderByType(mime);
		} catch(IOException e) {
			Log.e(TAG, "Unable to get decoder for " + mime);
			extractor.release();
			extractor = null;
			return;
		}
		stopRequested = false;
		playing = true;
		this.listener = listener;
		audioEngine = Engine.get(context);
		// The 1024 equals the drainer's short-buffer length passed to audioFxTransform; the second
		// argument is 1 for mono and 3 for stereo.
		audioEngine.audioFxBegin(1024, channelCount == 1 ? 1 : 3);
		final int channelMask = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		track = new AudioTrack.Builder()
			.setTransferMode(AudioTrack.MODE_STREAM)
			.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
				.build())
			.setAudioFormat(new AudioFormat.Builder()
				.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
				.setSampleRate(sampleRate)
				.setChannelMask(channelMask)
				.build())
			.setBufferSizeInBytes(65536)
			.build();
		track.play();
		codec.configure(format, null, null, 0);
		codec.start();
		// It starts with zero permits, so the acquire below blocks until both workers have each
		// released one.
		startSignal = new Semaphore(0, false);
		decodeThread = new Thread(new InputFeeder(), "DecodeThread");
		decodeThread.start();
		receiveThread = new Thread(new OutputDrainer(), "ReceiveThread");
		receiveThread.start();
		try {
			// Each worker releases one permit as it starts. If interrupted, start returns without
			// waiting.
			startSignal.acquire(2);
		} catch(InterruptedException e) {
			Log.e(TAG, "Semaphore.acquire", e);
		}
	}

	public void stop() {
		if (!playing) {
			Log.e(TAG, "stop: not playing");
			return;
		}
		// Both worker loops check this flag between dequeue calls that time out after 10 ms, so
		// the joins below can complete.
		stopRequested = true;
		for (Thread t : new Thread[]{decodeThread, receiveThread}) {
			if (t == null) {
				continue;
			}
			try {
				t.join();
			} catch(InterruptedException e) {
				Log.e(TAG, "cancel: join", e);
			}
		}
		receiveThread = decodeThread = null;
		// Resources are released only after the joins, so no worker touches the track, extractor
		// or codec once they are released.
		track.stop();
		track.release();
		track = null;
		audioEngine.audioFxEnd();
		audioEngine = null;
		extractor.release();
		extractor = null;
		codec.stop();
		codec.release();
		codec = null;
		format = null;
		trackIndex = -1;
		if (startSignal != null) {
			startSignal.release();
			startSignal = null;
		}
		playing = false;
	}

	public class InputFeeder implements Runnable {
		@Override
		public void run() {
			startSignal.release();
			// Seeking to the closest sync sample lets decoding begin on a decodable frame;
			// MediaExtractor.seekTo takes microseconds.
			if (startPosition > 0) {
				extractor.seekTo(startPosition, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
			}
			boolean eos = false;
			while (!stopRequested) {
				// The inner loop pushes samples while input buffers are free; the outer loop
				// retries after a timeout, until stop or end of stream.
				while (!stopRequested) {
					// A negative track index means the extractor has no samples left.
					if (extractor.getSampleTrackIndex() < 0) {
						eos = true;
						break;
					}
					// No free input buffer yet: retry from the outer loop
					if (!putSampleData(codec, extractor)) {
						break;
					}
					extractor.advance();
				}
				if (eos) {
					putEos(codec);
					break;
				}
			}
		}

		private void putEos(MediaCodec c) {
			// It waits without a timeout, so the end-of-stream flag is queued rather than skipped
			// when the codec is busy.
			final int index = c.dequeueInputBuffer(-1);
			if (index >= 0) {
				final ByteBuffer buffer = c.getInputBuffer(index);
				buffer.clear();
				c.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			} else {
				throw new RuntimeException("putEos: unable to get an input buffer");
			}
		}

		private boolean putSampleData(MediaCodec c, MediaExtractor x) {
			boolean eos = true;
			// The time is read before the sample is consumed, and it becomes that buffer's
			// presentation time in microseconds.
			final long sampleTime = x.getSampleTime();
			// It waits up to 10000 µs. On a timeout it returns false, so the caller retries
			// without advancing the extractor.
			final int index = c.dequeueInputBuffer(10000);
			if (index >= 0) {
				final ByteBuffer buffer = c.getInputBuffer(index);
				final int bytes = x.readSampleData(buffer, 0);
				if (bytes >= 0) {
					c.queueInputBuffer(index, 0, bytes, sampleTime, 0);
					eos = false;
				} else {
					throw new RuntimeException("readSampleData returned " + bytes);
				}
			}
			return !eos;
		}
	}

	public class OutputDrainer implements Runnable {
		@Override
		public void run() {
			startSignal.release();
			final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			final short[] buffer = new short[1024];
			long count = 0;
			while (!stopRequested) {
				int index = codec.dequeueOutputBuffer(info, 10000);
				if (index >= 0) {
					// Codec-config buffers carry no PCM and are handed back without being played.
					if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
						codec.releaseOutputBuffer(index, false);
					} else {
						// At end of stream it reports completion and leaves the loop; stop must
						// still be called to release the track, codec and extractor.
						if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							if (listener != null) {
								listener.onCompletion();
							}
							codec.releaseOutputBuffer(index, false);
							break;
						} else {
							// The bytes are read as native-order 16-bit samples, matching the
							// track's PCM_16BIT encoding.
							final ShortBuffer shortBuffer = codec.getOutputBuffer(index).order(ByteOrder.nativeOrder()).asShortBuffer();
							final int r = shortBuffer.remaining();
							// The output must split into whole 1024-sample chunks. For example,
							// 2048 shorts gives two writes, while 1500 throws.
							if (r % buffer.length != 0) {
								throw new RuntimeException("Decoded sample count is not multiple of frame size");
							}
							for (int i = 0; i < r; i += buffer.length) {
								shortBuffer.get(buffer, 0, buffer.length);
								// At a pitch of exactly 1.0 the samples skip the Engine transform
								// and go straight to the track.
								if (pitch != 1.0f) {
									audioEngine.audioFxTransform(pitch, buffer);
								}
								// In stream mode this write blocks until the track takes the data,
								// which paces decoding to playback.
								track.write(buffer, 0, buffer.length);
							}
							if (listener != null) {
								// Position is reported on every fourth decoded buffer (count 0, 4,
								// 8, …) using that buffer's presentation time in microseconds.
								if ((count % 4) == 0) {
									listener.onPosition(info.presentationTimeUs);
								}
							}
							codec.releaseOutputBuffer(index, false);
							++count;
						}
					}
				}
			}
		}
	}
}
