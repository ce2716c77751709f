/*
 * Clears the activity's saving flag, then at once starts a separate non-daemon thread running
 * EditedPathTask for the same activity, with default name and priority.
 */
package app.media;

import kotlin.concurrent.ThreadsKt;

import com.pridatix.camera.SavedVideoActivity;

public final class ActivityRefreshTask implements Runnable {
	public final SavedVideoActivity activity;

	public ActivityRefreshTask(SavedVideoActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		activity.setSavingVideo(false);
		ThreadsKt.thread(true, false, null, null, -1, new EditedPathTask(activity));
	}
}
