package app.media;

import com.pridatix.camera.VideoActivity;
import com.pridatix.facewarp.R;

/**
 * Posted when the video is shorter than one second: stores the info, then shows the error that
 * closes the screen when dismissed.
 */
public final class VideoTooShortTask implements Runnable {
    public final VideoActivity activity;
    public final VideoInfo videoInfo;

    public VideoTooShortTask(VideoActivity videoActivity, VideoInfo videoInfo) {
        this.activity = videoActivity;
        this.videoInfo = videoInfo;
    }

    @Override
    public final void run() {
        VideoActivity videoActivity = this.activity;
        videoActivity.videoInfo = this.videoInfo;
        videoActivity.showMessageWithTag(videoActivity.openErrorKey, R.string.msg_err_video_too_short);
        videoActivity.logError("video is too short");
    }
}
