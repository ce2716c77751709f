package app.media;

import app.media.store.MediaStoreHost;
import com.pridatix.camera.shadows.ShadowEngine;
import com.pridatix.camera.shadows.ShadowPhotoEngine;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import java.lang.reflect.Field;

/**
 * What a new app process starts with: the host's media store, and none of the app's process-wide
 * singletons (Robolectric keeps static fields from one test to the next).
 */
public final class NewProcess {
    private NewProcess() { }

    public static void start() {
        MediaStoreHost.register();
        ConsentManager.instance = null;
        SaveCounter.instance = null;
        MediaCache.instance = null;
        c.b.b.b.e.a.qm2.c().failure = null;
        ShadowEngine.reset();
        ShadowPhotoEngine.reset();
        VideoEncoder.instance = null;
        // Robolectric runs no @Resetter of a shadow given in @Config, so the test extractor's tracks are cleared here.
        ShadowTrackExtractor.reset();
        MediaCodecUtil.clearDecoderInfoCache();
        try {
            Field field = AdManager.class.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
