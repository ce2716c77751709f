package app.media;

import com.pridatix.camera.AlbumsActivity;

/**
 * Binds AlbumsAdapter pick events to one AlbumsActivity and declares no methods of its own.
 */
public final class AlbumsListener implements AlbumsAdapter.AlbumPickListener {
public final AlbumsActivity activity;

public AlbumsListener(AlbumsActivity activity) {
    this.activity = activity;
}
}
