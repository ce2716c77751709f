/*
 * Receives decoded video frames for VideoActivity and passes the Y, U and V planes plus the play
 * position to the engine. While paused, each frame is rendered at once. While playing, rendering
 * runs one callback behind: a frame sets seekPending, and the next image callback requests the
 * render and clears it. Frames of the wrong size or with too few planes are logged and dropped.
 */
package app.media;

import android.media.Image;
import android.media.ImageReader;
import android.util.Log;

import com.pridatix.camera.VideoActivity;

public final class VideoFrameListener implements ImageReader.OnImageAvailableListener {
    public final VideoActivity activity;

    public VideoFrameListener(VideoActivity videoActivity) {
        this.activity = videoActivity;
    }

    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        VideoActivity videoActivity = this.activity;
        // Handles the render owed for the previous frame before the new image is read.
        if (videoActivity.isPlaying && videoActivity.seekPending) {
            videoActivity.glView.requestRender();
            videoActivity.seekPending = false;
        }
        // acquireLatestImage skips older queued images and returns null if none is ready, in which
        // case the callback ends quietly.
        Image image = imageReader.acquireLatestImage();
        if (image != null) {
            int width = image.getWidth();
            int height = image.getHeight();
            // The size must equal videoInfo's width and height exactly.
            if (width == videoActivity.videoInfo.width) {
                if (height == videoActivity.videoInfo.height) {
                    Image.Plane[] planes = image.getPlanes();
                    if (planes.length < 3) {
                        Log.e(videoActivity.logTag, "Invalid frame received, planes " + planes.length);
                        image.close();
                        return;
                    }
                    long position;
                    // -1 is passed when there is no player. The player may only be read on the UI
                    // thread, so this is the position that thread last read from it.
                    if (videoActivity.player != null) {
                        position = videoActivity.playPosition;
                    } else {
                        position = -1L;
                    }
                    // Only the U plane's row and pixel strides are passed with the chroma buffers;
                    // the V plane's own strides are not passed.
                    videoActivity.engine.videoFrame(width, height, planes[0].getRowStride(), planes[1].getRowStride(), planes[1].getPixelStride(), planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(), position);
                    // Closed only after videoFrame returns, because closing makes the plane
                    // buffers invalid.
                    image.close();
                    if (videoActivity.isPlaying) {
                        videoActivity.seekPending = true;
                        return;
                    }
                    videoActivity.glView.requestRender();
                    return;
                }
            }
            Log.e(videoActivity.logTag, "Wrong size frame received");
            image.close();
        }
    }
}
