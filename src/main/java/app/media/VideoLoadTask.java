package app.media;

import com.google.android.exoplayer2.MediaItem;
import com.pridatix.camera.VideoActivity;

/**
 * Posted once the video info and the thumbnail times are ready: fills the trim strip, shows the
 * trim times and starts the player when the activity is resumed.
 */
public final class VideoLoadTask implements Runnable {
    public final VideoActivity activity;
    public final VideoInfo videoInfo;

    public VideoLoadTask(VideoActivity videoActivity, VideoInfo videoInfo) {
        this.activity = videoActivity;
        this.videoInfo = videoInfo;
    }

    @Override
    public final void run() {
        VideoActivity videoActivity = this.activity;
        videoActivity.videoInfo = this.videoInfo;
        videoActivity.mediaSource = MediaItem.fromUri(videoActivity.videoUri);
        videoActivity.trimViewAdapter.frameTimes = videoActivity.thumbTimes;
        videoActivity.trimViewAdapter.notifyDataSetChanged();
        videoActivity.updateTrimInfo();
        if (videoActivity.resumed) {
            videoActivity.startPlayer();
        }
    }
}
