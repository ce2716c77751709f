package app.media;

import android.view.View;

import com.pridatix.camera.AlbumsActivity;

/**
 * Posted by AlbumLoadTask when the albums are loaded: hides the progress bar and shows the list.
 */
public final class AlbumsHideTask implements Runnable {
public final AlbumsActivity activity;

public AlbumsHideTask(AlbumsActivity activity) {
    this.activity = activity;
}

@Override
public final void run() {
    activity.progressBar.setVisibility(View.GONE);
    activity.adapter.notifyDataSetChanged();
}
}
