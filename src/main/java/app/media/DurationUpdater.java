/*
 * Applies probed video information to the saved-video screen. When no duration was found it shows
 * an error; otherwise it shows the audio button only for AAC audio with one or two channels,
 * stores the info on the activity, writes the duration as minutes and seconds with the position
 * reset to 00:00, and starts the player if the activity is resumed.
 */
package app.media;

import android.view.View;
import android.widget.TextView;

import com.pridatix.camera.SavedVideoActivity;
import com.pridatix.facewarp.R;

public final class DurationUpdater implements Runnable {

  public final VideoInfo videoInfo;
  public final SavedVideoActivity activity;

  @Override
  public final void run() {
    VideoInfo videoInfo = this.videoInfo;
    SavedVideoActivity savedVideoActivity = this.activity;
    if (videoInfo.durationUs < 0) {
      savedVideoActivity
          .showMessageWithTag(savedVideoActivity.errorTag, R.string.msg_err_no_duration);
    } else {
      if (videoInfo.audioIsAac) {
        int audioChannels = videoInfo.audioChannels;
        if (audioChannels > 0 && audioChannels <= 2) {
          savedVideoActivity.bAudio.setVisibility(View.VISIBLE);
        }
      }
      savedVideoActivity.videoInfo = videoInfo;

      TextView textView = savedVideoActivity.durationText;
      // Truncates to whole seconds. For example, 125,400,000 us gives 125 s, which is 2 minutes
      // and 5 seconds, shown as "02:05". Minutes are not capped, so 100 minutes prints "100:00".
      long seconds = videoInfo.durationUs / 1000L / 1000L;
      long minutes = seconds / 60L;
      textView.setText(String.format("%02d:%02d", minutes, seconds - 60L * minutes));
      savedVideoActivity.tPosition.setText(String.format("%02d:%02d", 0L, 0L));
      if (savedVideoActivity.resumed) {
        savedVideoActivity.startPlayer();
      }
    }
  }

  public DurationUpdater(VideoInfo videoInfo, SavedVideoActivity savedVideoActivity) {
    this.videoInfo = videoInfo;
    this.activity = savedVideoActivity;
  }
}
