/*
 * Stand-in for a device encoder's end of surface input. Robolectric's MediaCodec shadow leaves
 * signalEndOfInputStream doing nothing; on a device the encoder then finishes, on its own time, with
 * an output buffer flagged end of stream. This queues that end on the codec's input from another
 * thread, so its output comes after whatever the codec still holds.
 */
package com.pridatix.camera.shadows;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowSurfaceEncoder extends ShadowMediaCodec {
    @RealObject MediaCodec codec;

    @Implementation
    protected void signalEndOfInputStream() {
        new Thread(() -> {
            int index = codec.dequeueInputBuffer(-1);
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }, "EncoderEnd").start();
    }
}
