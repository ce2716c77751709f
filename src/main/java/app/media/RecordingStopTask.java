package app.media;

import android.view.View;
import android.widget.ImageView;

import kotlin.concurrent.ThreadsKt;

import com.pridatix.camera.CamActivity;

public final class RecordingStopTask implements Runnable {
    public RecordingStopTask(CamActivity activity, int position, String path, boolean keepOriginal, int duration) {
        this.activity = activity;
        this.position = position;
        this.path = path;
        this.keepOriginal = keepOriginal;
        this.duration = duration;
    }

    public final CamActivity activity;
    public final int position;
    public final String path;
    public final boolean keepOriginal;
    public final int duration;

    /**
     * Resets the recording UI: clears the flag, deselects the shoot button, stops the rec
     * animation and hides the indicator.
     */
    @Override
    public final void run() {
        CamActivity activity = this.activity;
        int position = this.position;
        final String path = this.path;
        final boolean keepOriginal = this.keepOriginal;
        int duration = this.duration;
        int defaultAspect = CamActivity.DEFAULT_ASPECT;

        activity.recording = false;
        activity.getShootVideoView().setSelected(false);
        ImageView imageView = activity.recImage;
        imageView.clearAnimation();
        View view = activity.recView;
        // 8 is View.GONE, so the indicator also takes no layout space.
        view.setVisibility(8);
        // The captured position, path, keepOriginal and duration travel on inside the
        // SaveMediaAction.
        ThreadsKt.thread(true, false, null, null, -1, new SaveMediaAction(activity, position, path, keepOriginal, duration));
    }
}
