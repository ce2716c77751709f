/*
 * Shows a save position on the saving dialog's progress bar as per mille of durationUs, unless the
 * dialog, its view or the bar is missing.
 */
package app.media;

import android.widget.ProgressBar;

import com.pridatix.camera.SavedVideoActivity;

import java.util.Objects;

public final class VoiceSaveProgressTask implements Runnable {
	public final long position;
	public final SavedVideoActivity activity;

	public VoiceSaveProgressTask(long position, SavedVideoActivity activity) {
		this.position = position;
		this.activity = activity;
	}
	@Override
	public final void run() {
		VideoInfo videoInfo = activity.videoInfo;  Objects.requireNonNull(videoInfo);
		long durationUs = videoInfo.durationUs;
		// Multiplying first keeps precision: 5000000 of 20000000 gives 250, where dividing first
		// would give 0.
		int progress  = (int)((1000 * position) / durationUs);
		SavingDialog dialog = activity.saveDialog;
		if (dialog != null) {
			if (dialog.getView() != null) {
				ProgressBar progressBar = dialog.progressBar;
				if (progressBar != null) {
					progressBar.setProgress(progress);
				}
			}
		}
	}

}
