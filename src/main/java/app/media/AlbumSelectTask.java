/*
 * Stores the album picked at a list position as the activity's current key and closes the
 * activity.
 */
package app.media;

import com.pridatix.camera.AlbumsActivity;

public final class AlbumSelectTask implements Runnable {
public final AlbumsActivity activity;
public final int position;

public AlbumSelectTask(AlbumsActivity activity, int position) {
    this.activity = activity;
    this.position = position;
}

@Override
public final void run() {
    // Position 0 is the null entry that AlbumLoadTask puts first. Any other position indexes keys
    // directly, so it must be below keys.size().
    if (position == 0)
        activity.state.currentKey = null;
    else
        activity.state.currentKey = activity.state.keys.get(position);
    activity.finish();
}
}
