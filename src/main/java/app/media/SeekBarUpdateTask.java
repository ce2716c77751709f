/*
 * Moves the audio dialog's seek bar to a playback position given per mille of durationUs, unless
 * the dialog, its view or the bar is missing or the user is dragging it.
 */
package app.media;

import android.widget.SeekBar;

import com.pridatix.camera.SavedVideoActivity;

import java.util.Objects;

public final class SeekBarUpdateTask implements Runnable {
	public final long position;
	public final SavedVideoActivity activity;

	public SeekBarUpdateTask(long position, SavedVideoActivity activity) {
		this.position = position;
		this.activity = activity;
	}
	@Override
	public final void run() {
		VideoInfo videoInfo = activity.videoInfo;  Objects.requireNonNull(videoInfo);
		long durationUs = videoInfo.durationUs;
		// E.g. 2500000 of 10000000 gives 250; a durationUs of 0 throws ArithmeticException.
		int progress  = (int)((1000 * position) / durationUs);
		AudioPlayerDialog dialog = activity.audioDialog;
		if (dialog != null) {
			if (dialog.getView() != null) {
				SeekBar seekBar = dialog.seekBar;
				// Don't move the bar while the user is dragging it
				if (seekBar != null && !dialog.tracking) {
					seekBar.setProgress(progress);
				}
			}
		}
	}

}
