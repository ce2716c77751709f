package app.media;

import com.pridatix.camera.VideoActivity;

public final class VideoSeekTask implements Runnable {

    public final VideoActivity activity;
    public final int position;

    public VideoSeekTask(VideoActivity videoActivity, int status) {
        this.activity = videoActivity;
        this.position = status;
    }

    @Override
    public final void run() {
        // Calls finishSave with the encoder's status (0 on success) captured when this task was
        // created.
        activity.finishSave(position);
    }
}
