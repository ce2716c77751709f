package app.media;

import android.media.MediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Pool of direct buffers for MediaCodec samples.
 */

public class BufferPool {
	/**
	 * One reusable sample buffer; inUse marks it as handed out until release.
	 */
	public static class PooledBuffer {
		public ByteBuffer			data;
		public int					trackIndex;
		public boolean				inUse;
		public MediaCodec.BufferInfo	info;

		public PooledBuffer(int size) {
			// Adds 1024 bytes of slack: a buffer made for 3000 bytes can later take samples up to
			// 4024.
			data = ByteBuffer.allocateDirect(size + 1024);

			trackIndex = -1;
			inUse = true;
			info = new MediaCodec.BufferInfo();
		}
	}

	public List<PooledBuffer> buffers = new ArrayList<PooledBuffer>();

	public void clear() {
		synchronized(buffers) {
			buffers.clear();
		}
	}

	/**
	 * First fit: returns the first free buffer large enough, otherwise allocates and keeps a new
	 * one; only clear shrinks the pool.
	 */
	public PooledBuffer obtain(int size) {
		PooledBuffer best = null;

		synchronized(buffers) {
			for (PooledBuffer current : buffers) {
				if (current.data.capacity() < size) continue;
				if (current.inUse) continue;

				best = current;
				break;
			}

			if (best != null) {
				best.inUse = true;
			} else {
				best = new PooledBuffer(size);

				buffers.add(best);
			}
		}

		return best;
	}

	/**
	 * Throws for a buffer not from this pool; clearing resets position and limit for the next
	 * obtain.
	 */
	public void release(PooledBuffer buffer) {
		synchronized(buffers) {
			boolean valid = false;

			// Scan the list, and return the buffer
			for (PooledBuffer current : buffers) {
				if (buffer == current) {
					current.inUse = false;
					buffer.data.clear();
					valid = true;
				}
			}

			if (!valid) {
				throw new RuntimeException("BufferPoor.release: buffer not found");
			}
		}
	}
}
