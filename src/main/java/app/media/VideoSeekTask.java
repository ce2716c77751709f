package app.media;

import com.pridatix.camera.VideoActivity;

public final /* synthetic */ class VideoSeekTask implements Runnable {

    public final /* synthetic */ VideoActivity activity;
    public final /* synthetic */ int position;

    public VideoSeekTask(VideoActivity videoActivity, int position) {
        this.activity = videoActivity;
        this.position = position;
    }

    @Override // java.lang.Runnable
    public final void run() {
        VideoActivity videoActivity = this.activity;
        int position = this.position;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(videoActivity, "this$0");
        // Calls finishSave with the position captured when this task was created.
        videoActivity.finishSave(position);
    }
}
