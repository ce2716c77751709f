package app.media;

import android.view.View;

import kotlin.concurrent.ThreadsKt;

import com.pridatix.camera.CamActivity;

public final class RecordingStopTask implements Runnable {
    public RecordingStopTask(CamActivity activity, int mediaType, String path, boolean landscape, int msec) {
        this.activity = activity;
        this.mediaType = mediaType;
        this.path = path;
        this.landscape = landscape;
        this.msec = msec;
    }

    public final CamActivity activity;
    public final int mediaType;
    public final String path;
    public final boolean landscape;
    public final int msec;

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
        // The captured mediaType, path, landscape and msec travel on inside the
        // SaveMediaAction.
        ThreadsKt.thread(true, false, null, null, -1, new SaveMediaAction(activity, mediaType, path, landscape, msec));
    }
}
