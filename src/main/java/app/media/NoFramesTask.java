/*
 * Stores the given video info on the activity, then shows the open error and logs that no frames
 * could be read, so the info is in place before those calls run.
 */
package app.media;

import com.pridatix.camera.VideoActivity;

public final class NoFramesTask implements Runnable {

    public final VideoActivity activity;
    public final VideoInfo videoInfo;

    public NoFramesTask(VideoActivity videoActivity, VideoInfo videoInfo) {
        this.activity = videoActivity;
        this.videoInfo = videoInfo;
    }

    @Override
    public final void run() {
        VideoActivity videoActivity = this.activity;
        videoActivity.videoInfo = this.videoInfo;
        videoActivity.showOpenError();
        videoActivity.logError("cannot get frames from video");
    }
}
