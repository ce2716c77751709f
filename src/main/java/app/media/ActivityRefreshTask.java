package app.media;

import c.b.b.b.e.a.ri;

import com.pridatix.camera.SavedVideoActivity;

public final class ActivityRefreshTask implements Runnable {
	public final SavedVideoActivity activity;

	public ActivityRefreshTask(SavedVideoActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		// The saving flag is cleared before EditedPathTask is scheduled.
		activity.setSavingVideo(false);
		ri.l0(false, false, null, null, 0, new EditedPathTask(activity), 31);
	}
}
