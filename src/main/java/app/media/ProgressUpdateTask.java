/*
 * Pushes a saving-progress value to the progress bar in VideoActivity's save dialog, and does
 * nothing if the dialog, its view or its bar is missing.
 */
package app.media;

import android.widget.ProgressBar;

import com.pridatix.camera.VideoActivity;

public final class ProgressUpdateTask implements Runnable {
    public final VideoActivity activity;
    public final long position;

    public ProgressUpdateTask(VideoActivity videoActivity, long position) {
        this.activity = videoActivity;
        this.position = position;
    }

    @Override
    public final void run() {
        SavingDialog savingDialog = activity.saveDialog;
        if (savingDialog != null) {
            // The long is narrowed to int, so values outside the int range wrap around. The bar
            // itself clamps values to its own range.
            int progress = (int) position;
            // The view is null until the dialog's view has been created.
            if (savingDialog.getView() != null) {
                ProgressBar progressBar = savingDialog.progressBar;
                if (progressBar != null) {
                    progressBar.setProgress(progress);
                }
            }
        }
    }
}
