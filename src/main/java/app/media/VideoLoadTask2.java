package app.media;

import com.pridatix.camera.VideoActivity;

/**
 * Posted task for when frames cannot be read from a video. It stores the video info on the
 * activity, then shows the open error and logs it.
 */
public final /* synthetic */ class VideoLoadTask2 implements Runnable {

    public final /* synthetic */ VideoActivity activity;
    public final /* synthetic */ VideoInfo videoInfo;

    public VideoLoadTask2(VideoActivity videoActivity, VideoInfo videoInfo) {
        this.activity = videoActivity;
        this.videoInfo = videoInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        VideoActivity videoActivity = this.activity;
        VideoInfo videoInfo = this.videoInfo;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(videoActivity, "this$0");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(videoInfo, "$videoInfo");
        videoActivity.videoInfo = videoInfo;
        videoActivity.showOpenError();
        videoActivity.logError("cannot get frames from video");
    }
}
