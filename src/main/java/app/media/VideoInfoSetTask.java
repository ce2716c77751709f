/*
 * Stores a VideoInfo in VideoActivity and then always treats the video as unplayable. It shows the
 * open error and logs the failure.
 */
package app.media;

import com.pridatix.camera.VideoActivity;

public final class VideoInfoSetTask implements Runnable {
    public final VideoActivity activity;
    public final VideoInfo videoInfo;

    public VideoInfoSetTask(VideoActivity videoActivity, VideoInfo videoInfo) {
        this.activity = videoActivity;
        this.videoInfo = videoInfo;
    }

    @Override
    public final void run() {
        VideoActivity videoActivity = this.activity;
        // The info is stored before the error is shown, so it is already set when showOpenError
        // runs.
        videoActivity.videoInfo = this.videoInfo;
        videoActivity.showOpenError();
        videoActivity.logError("video is not playable on startup");
    }
}
