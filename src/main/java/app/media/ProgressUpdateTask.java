package app.media;

import android.widget.ProgressBar;

import com.pridatix.camera.VideoActivity;

public final class ProgressUpdateTask implements Runnable {
    public final VideoActivity activity;
    public final long position;

    public ProgressUpdateTask(VideoActivity videoActivity, long j) {
        this.activity = videoActivity;
        this.position = j;
    }

    @Override
    public final void run() {
        VideoActivity videoActivity = this.activity;
        long j = this.position;
        SavingDialog savingDialog = videoActivity.saveDialog;
        if (savingDialog != null) {
            // Positions above the int range wrap when cast.
            int progress = (int) j;
            // Skipped until the saving dialog has built its content view and progress bar.
            if (savingDialog.getView() != null) {
                ProgressBar progressBar = savingDialog.progressBar;
                if (progressBar != null) {
                    progressBar.setProgress(progress);
                }
            }
        }
    }
}
