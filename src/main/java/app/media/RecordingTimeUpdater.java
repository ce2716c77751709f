/*
 * Shows the time since the activity's recording start as mm:ss, next to a fixed 03:00 total.
 */
package app.media;

import com.pridatix.camera.CamActivity;

public final class RecordingTimeUpdater implements Runnable {
	public final CamActivity activity;

	public RecordingTimeUpdater(CamActivity act) {
		activity = act;
	}

	@Override
	public final void run() {
		/* Time, elapsed and total */
		long seconds = (System.currentTimeMillis() - activity.recStartTime) / 1000;
		long minutes = seconds / 60;
		String elapsed, total;
		// For example, 125 s gives 2 minutes and 5 seconds, shown as 02:05.
		elapsed = String.format("%02d:%02d", minutes, seconds - 60 * minutes);
		total = String.format("%02d:%02d", 3L, 0L);
		activity.recText.setText(elapsed + " / " + total);
	}
}
