package app.media;

import android.media.Image;
import android.media.ImageReader;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.pridatix.camera.Engine;
import com.pridatix.camera.VideoActivity;

public final class VideoFrameListener implements ImageReader.OnImageAvailableListener {
    public final VideoActivity activity;

    public VideoFrameListener(VideoActivity videoActivity) {
        this.activity = videoActivity;
    }

    /**
     * Renders frames of videoInfo's size through the engine. While the video plays, each render is
     * requested when the next frame arrives.
     */
    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        VideoActivity videoActivity = this.activity;
        // Requests the render deferred by the previous frame before the new image is taken.
        if (videoActivity.isPlaying && videoActivity.seekPending) {
            GLSurfaceView gLSurfaceView = videoActivity.glView;
            gLSurfaceView.requestRender();
            videoActivity.seekPending = false;
        }
        // Older queued frames are skipped. The result is null when nothing is queued.
        Image acquireLatestImage = imageReader.acquireLatestImage();
        if (acquireLatestImage != null) {
            int width = acquireLatestImage.getWidth();
            int height = acquireLatestImage.getHeight();
            VideoInfo videoInfo = videoActivity.videoInfo;
            if (width == videoInfo.width) {
                VideoInfo videoInfo2 = videoActivity.videoInfo;
                if (height == videoInfo2.height) {
                    Image.Plane[] planes = acquireLatestImage.getPlanes();
                    // videoFrame needs all three YUV planes.
                    if (planes.length < 3) {
                        String str = videoActivity.logTag;
                        Log.e(str, "Invalid frame received, planes " + planes.length);
                        acquireLatestImage.close();
                        return;
                    }
                    com.google.android.exoplayer2.ExoPlayer player = videoActivity.player;
                    long j;
                    // -1 is passed when there is no player. The player may only be read on the UI
                    // thread, so this is the position that thread last read from it.
                    if (player != null) {
                        j = videoActivity.playPosition;
                    } else {
                        j = -1L;
                    }
                    Engine engine = videoActivity.engine;
                    // Plane 1's row and pixel strides are used for plane 2 as well.
                    engine.videoFrame(width, height, planes[0].getRowStride(), planes[1].getRowStride(), planes[1].getPixelStride(), planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(), j);
                    // The engine must be done with the plane buffers here, because closing hands
                    // them back.
                    acquireLatestImage.close();
                    // While playing, the render is deferred to the next frame. When paused, it is
                    // requested at once.
                    if (videoActivity.isPlaying) {
                        videoActivity.seekPending = true;
                        return;
                    }
                    GLSurfaceView gLSurfaceView2 = videoActivity.glView;
                    gLSurfaceView2.requestRender();
                    return;
                }
            }
            Log.e(videoActivity.logTag, "Wrong size frame received");
            acquireLatestImage.close();
        }
    }
}
