/*
 * Host fix for Robolectric's legacy graphics shadow of ImageDecoder, which lacks
 * nCreate(FileDescriptor, long, boolean, Source): the call API 31+ makes to decode an
 * AssetFileDescriptor, as ContentResolver.loadThumbnail does with the media store's thumbnail.
 * It decodes the descriptor's bytes the way the shadow decodes a byte array.
 */
package app.media.store;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowFdImageDecoder extends ShadowImageDecoder {
    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                          ImageDecoder.Source src) throws IOException {
        // Not closed here: the descriptor belongs to the caller's AssetFileDescriptor.
        byte[] data = new FileInputStream(fd).readAllBytes();
        return nCreate(data, 0, data.length, preferAnimation, src);
    }
}
