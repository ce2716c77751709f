package app.media;

import android.view.View;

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
        activity.recording = false;
        activity.getShootVideoView().setSelected(false);
        activity.recImage.clearAnimation();
        // GONE rather than INVISIBLE, so the indicator also takes no layout space.
        activity.recView.setVisibility(View.GONE);
        // The captured position, path, keepOriginal and duration travel on inside the
        // SaveMediaAction.
        ThreadsKt.thread(true, false, null, null, -1, new SaveMediaAction(activity, position, path, keepOriginal, duration));
    }
}
