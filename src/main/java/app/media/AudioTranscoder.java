package app.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.pridatix.camera.Engine;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * Transcodes a file's audio track on three threads (extract, decode/re-encode with the pitch
 * effect applied, mux) and passes samples of other tracks straight to the muxer.
 */
public class AudioTranscoder {
	static public interface TranscodeListener {
		abstract public void onProgress(long pts);
		abstract public void onFinished(int result);
	};

	/**
	 * Read by the decode thread for every chunk, so a change takes effect mid-transcode; at
	 * exactly 1.0f the effect is skipped.
	 */
	public volatile float pitch = 1.0f;

	public MediaExtractor			extractor = null;
	public MediaFormat				videoFormat = null;
	public int						orientation = 0;
	public MediaFormat				audioFormat = null;
	public MediaCodec				audioDecoder, audioEncoder;
	public int						audioTrackIndex = -1;
	public Thread					extractThread, decodeThread, muxThread;
	/**
	 * Each worker thread releases one permit as soon as it starts running.
	 */
	public Semaphore				startGate;
	public TranscodeListener		listener;

	/**
	 * Polled by all three loops; setting it ends each of them at its next iteration.
	 */
	public volatile boolean		stopRequested;
	public boolean					saving;
	public int						channelCount;

	public int						sequence = 0;
	public BufferPool				bufferPool = new BufferPool();
	/**
	 * Hands passthrough samples from the extract thread to the mux thread; an entry with
	 * trackIndex below zero marks the end.
	 */
	public ConcurrentLinkedQueue<BufferPool.PooledBuffer> pendingSamples = new ConcurrentLinkedQueue<BufferPool.PooledBuffer>();
	public Engine 					engine = null;
	public String 					outputPath;

	public class ExtractFeeder implements Runnable {
		public ByteBuffer readBuffer = ByteBuffer.allocateDirect(1024*1024);

		@Override
		public void run() {
			startGate.release();
			while (!stopRequested) {
				// Stays false unless the decoder had no free input buffer; then the same sample is
				// retried on the next pass without advancing.
				boolean hold = stopRequested;

				if (!hold) {
					int track = extractor.getSampleTrackIndex();

					// No more samples: signal end of input data for the audio decoder
					if (track < 0) {
						sendEndOfStream(audioDecoder);
						break;
					}

					long pts = extractor.getSampleTime();
					if (track != audioTrackIndex) {
						// Samples of other tracks are passed through to the muxer
						readBuffer.clear();
						// The pooled buffer is sized to this sample, so readBuffer only has to
						// hold the largest single sample.
						int size = extractor.readSampleData(readBuffer, 0);
						BufferPool.PooledBuffer pooled = bufferPool.obtain(size);
						pooled.trackIndex = track;
						pooled.data.put(readBuffer);
						pooled.info.presentationTimeUs = pts;
						pooled.info.size = size;
						pooled.info.flags = extractor.getSampleFlags();
						pendingSamples.add(pooled);
					} else {
						// Audio samples delivered to MediaCodec
						pts = extractor.getSampleTime();

						// Check the status of the input buffer
						int inIndex = audioDecoder.dequeueInputBuffer(10000);
						// A negative index means no decoder input buffer came free within 10 ms.
						hold =  (inIndex < 0);

						// If input buffer available ...
						if (!hold) {
							// Load the MediaCodec input buffer
							ByteBuffer codecInBuffer = audioDecoder.getInputBuffer(inIndex);
							int sampleSize = extractor.readSampleData(codecInBuffer, 0);
							if (sampleSize < 0) {
								// A sample was just reported for this track, so a negative size is
								// treated as fatal.
								throw new RuntimeException("readSampleData returned " + sampleSize);
							}

							// Queue the data in MediaCodec
							audioDecoder.queueInputBuffer(inIndex, 0, sampleSize, pts, 0);
						}
					}

					// Advance the extractor
					if (!hold) extractor.advance();
				}
			}

			// Supply poison pill
			BufferPool.PooledBuffer pooled = bufferPool.obtain(1);
			// drainSamples returns false on this entry; it is queued whether the loop ended at end
			// of input or on stopRequested.
			pooled.trackIndex = -1;
			pendingSamples.add(pooled);
		}
	}

	/**
	 * Scales decoded PCM in 1024-sample chunks and feeds it to the encoder with the decoder's
	 * timestamps.
	 */
	public class DecodeEncodeLoop implements Runnable {
		@Override
		public void run() {
			startGate.release();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// Length in 16-bit samples; a decoded buffer must hold whole chunks, e.g. 4096 bytes =
			// 2048 samples = 2 chunks.
			final int chunkSize = 1024;
			short[] datum = new short[chunkSize];
			ByteBuffer outBuffer = null;

			while (!stopRequested) {
				int decBufferId = audioDecoder.dequeueOutputBuffer(info, 10000);

				// Retry while no decoded output is available
				if (decBufferId < 0) {
					continue;
				}

				// Skip codec config data
				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					audioDecoder.releaseOutputBuffer(decBufferId,false);
					continue;
				}

				// Stop at end of stream
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					audioDecoder.releaseOutputBuffer(decBufferId,false);
					sendEndOfStream(audioEncoder);
					break;
				}

				// Load decoder output buffer
				final ByteBuffer decoderBuffer = audioDecoder.getOutputBuffer(decBufferId);
				ShortBuffer decoderShorts = decoderBuffer.order(ByteOrder.nativeOrder()).asShortBuffer();
				int remaining = decoderShorts.remaining();
				if (remaining%chunkSize != 0) {
					throw new RuntimeException("Decoded sample count is not multiple of frame size");
				}

				// Load (or re-load) the output buffer
				if ((outBuffer == null) || (outBuffer.capacity() < decoderBuffer.capacity())) {
					outBuffer = ByteBuffer.allocateDirect(decoderBuffer.capacity());
				}
				outBuffer.clear();
				ShortBuffer outShorts = outBuffer.order(ByteOrder.nativeOrder()).asShortBuffer();

				// Transform audio samples
				for (int i = 0; i < remaining; i += chunkSize) {
					decoderShorts.get(datum, 0, chunkSize);

					// Apply the audio effect
					if (pitch != 1.0f) engine.audioFxTransform(pitch, datum);

					outShorts.put(datum);
				}
				outShorts.flip();
				// Converts the short count back to bytes: 2048 samples give a byte limit of 4096.
				outBuffer.limit(outShorts.limit() * 2);

				// Audio samples delivered to MediaCodec
				boolean sampleInserted = false;
				// Retries until the encoder frees an input buffer; stopRequested ends the wait and
				// the frame is not sent.
				while (!sampleInserted && !stopRequested) {
					long pts = info.presentationTimeUs;
					int size = outBuffer.remaining();

					// Check the status of the input buffer
					int inIndex = audioEncoder.dequeueInputBuffer(10000);
					if (inIndex < 0) {
						continue;
					}

					// Load the MediaCodec input buffer
					ByteBuffer codecInBuffer = audioEncoder.getInputBuffer(inIndex);
					// A decoded buffer is never split, so it must fit into a single encoder input
					// buffer.
					if (codecInBuffer.capacity() < size) {
						throw new RuntimeException("Samples do not fit into encoder's input buffer");
					}
					codecInBuffer.put(outBuffer);

					// Submit the sample
					audioEncoder.queueInputBuffer(inIndex, 0, size, pts, 0);

					sampleInserted = true;
				}

				// Release the decoder's output buffer
				audioDecoder.releaseOutputBuffer(decBufferId, false);
			}
		}
	}

	/**
	 * Writes encoder output and passthrough samples into one MP4 file; the muxer is created only
	 * once the encoder reports its output format.
	 */
	public class MuxWriter implements Runnable {
		/**
		 * Writes every queued passthrough sample. Returns false once the end marker is taken, true
		 * when the queue is only empty for now.
		 */
		public boolean drainSamples(MediaMuxer muxer, int muxerVideoTrack) {
			BufferPool.PooledBuffer buffer;

			while ((buffer = pendingSamples.poll())!=null) {
				// Poison pill: the extractor is exhausted
				if (buffer.trackIndex < 0) {
					return false;
				}

				// Switches the buffer from filling to reading before the muxer consumes it.
				buffer.data.flip();
				muxer.writeSampleData(muxerVideoTrack, buffer.data, buffer.info);
				// Back to the pool only after the muxer has taken the data.
				bufferPool.release(buffer);
			}

			return true;
		}

		@Override
		public void run() {
			int muxerVideoTrack = -1;
			int muxerAudioTrack = -1;
			boolean haveOutputSamples = false;
			boolean audioExtractorActive = true;
			MediaMuxer muxer = null;
			int result = 0;

			startGate.release();

			while (!stopRequested) {
				// Check if encoded data is available
				int outIndex;
				MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

				try {
					outIndex = audioEncoder.dequeueOutputBuffer(info, 10000);
				}
				catch (IllegalStateException ise) {
					Log.e(TAG + "/Mux", "Encode.dequeueOutputBuffer", ise);
					result = -1;
					break;
				}

				// If no encoded data available re-loop
				if (outIndex < 0) {
					if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
						continue;
					}

					// The output format is now available (just once)
					if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						// MediaMuxer accepts addTrack only before start, so every track is added
						// here in one pass.
						MediaFormat outputFormat = audioEncoder.getOutputFormat();

						try {
							muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
						} catch (IOException ioe) {
							Log.e(TAG + "/Mux", "Unable to create MediaMuxer " + ioe);
							result = -1;
							break;
						}

						if (orientation != 0) muxer.setOrientationHint(orientation);

						ArrayList<MediaFormat> muxMedia = new ArrayList<MediaFormat>();
						// Order matters: index 0 becomes muxerVideoTrack, which gets the
						// passthrough samples; index 1 gets the encoder output.
						muxMedia.add(videoFormat);
						muxMedia.add(outputFormat);

						// Retrieve the index of each track in the MediaMuxer
						boolean mediaAccepted = true;
						for (int i = 0; i < muxMedia.size(); i++) {
							MediaFormat media = muxMedia.get(i);
							int muxerTrack = -1;
							try {
								muxerTrack = muxer.addTrack(media);
							} catch (IllegalStateException ise) {
								Log.e(TAG + "/Mux", "Muxer.addTrack", ise);
							}

							if (muxerTrack < 0) {
								Log.e(TAG + "/Mux", "Muxer did not accept media: " + media.getString(MediaFormat.KEY_MIME));
								mediaAccepted = false;
								break;
							} else if (i == 0) {
								muxerVideoTrack = muxerTrack;
							} else {
								muxerAudioTrack = muxerTrack;
							}
						}

						// A muxer that rejected a track is released unstarted and the loop ends
						// with no output written.
						if (!mediaAccepted) {
							muxer.release();
							muxer = null;
							result = -1;
							break;
						} else {
							muxer.start();
						}

						continue;
					}

					// Other negative codes are ignored and the loop polls again.
					continue;
				}

				// Skip codec config data
				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					audioEncoder.releaseOutputBuffer(outIndex, false);
					continue;
				}

				// Bail on end of stream
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					audioEncoder.releaseOutputBuffer(outIndex, false);
					break;
				}

				// Flush pending extracted samples before writing encoded output
				if (audioExtractorActive) {
					// Once the end marker has been seen, the queue is not polled here again.
					audioExtractorActive = drainSamples(muxer, muxerVideoTrack);
				}

				long pts = info.presentationTimeUs;
				haveOutputSamples = true;

				// Write the encoded sample to MediaMuxer
				muxer.writeSampleData(muxerAudioTrack, audioEncoder.getOutputBuffer(outIndex), info);

				// Notify listeners
				if (listener != null) {
					listener.onProgress(pts);
				}

				// Release
				audioEncoder.releaseOutputBuffer(outIndex, false);
			}

			if (muxer != null) {
				// Wait for the extracted samples to drain
				while (audioExtractorActive) {
					audioExtractorActive = drainSamples(muxer, muxerVideoTrack);

					// Without this the main UI thread is starved and spins
					if (audioExtractorActive) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException ie) {
						}
					}
				}

				// Stop each track and dispose
				if (haveOutputSamples) {
					// Only attempted after at least one encoded sample was written; a failure is
					// logged and release still runs.
					try {
						muxer.stop();
					} catch (Exception e) {
						Log.e(TAG + "/Mux", "MediaMuxer.stop", e);
					}
				}

				muxer.release();
			}

			// Reports 0 when the loop ended at end of stream or on stopRequested, -1 on the early
			// breaks on errors.
			if (listener != null) listener.onFinished(result);
		}
	}

	final static private String TAG = "AudioProcessor";
	/**
	 * Blocks with no timeout for an input buffer, then queues an empty buffer flagged end of
	 * stream with pts 0.
	 */
	static public void sendEndOfStream(MediaCodec codec) {
		// Signal end of stream on the codec's input
		int inputBufferId = codec.dequeueInputBuffer(-1);
		if (inputBufferId < 0) {
			throw new RuntimeException("putEos: unable to get an input buffer");
		}
		ByteBuffer buffer = codec.getInputBuffer(inputBufferId);
		buffer.clear();
		codec.queueInputBuffer(inputBufferId, 0, 0, 0/* pts */, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
	}
}
