package app.media;

import com.pridatix.camera.SavedVideoActivity;

/**
 * Restarts playback from the beginning with the player's own context, listener and Uri. It stops
 * first because start refuses while playing.
 */
public final class PlaybackStarter implements Runnable {
	public final SavedVideoActivity activity;

	public PlaybackStarter(SavedVideoActivity act) {
		activity = act;
	}

	@Override
	public final void run() {
		final AudioPlayer player = activity.audioPlayer;
		if (player != null) {
			player.stop();
			player.start(player.context, player.listener, player.uri, 0);
		}
	}
}
