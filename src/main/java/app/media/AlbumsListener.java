package app.media;

import com.pridatix.camera.AlbumsActivity;

/**
 * Binds AlbumTouchListener selections to one AlbumsActivity and declares no methods of its own.
 */
public final class AlbumsListener implements AlbumTouchListener.AlbumSelectListener {
public final AlbumsActivity activity;

public AlbumsListener(AlbumsActivity activity) {
    this.activity = activity;
}
}
