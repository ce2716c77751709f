package app.media;

import com.pridatix.camera.VideoActivity;

public final class SaveFinishedTask implements Runnable {

    public final VideoActivity activity;
    public final int status;

    public SaveFinishedTask(VideoActivity videoActivity, int status) {
        this.activity = videoActivity;
        this.status = status;
    }

    @Override
    public final void run() {
        // Calls finishSave with the encoder's status (0 on success) captured when this task was
        // created.
        activity.finishSave(status);
    }
}
