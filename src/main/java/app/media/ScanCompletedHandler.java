/*
 * When the media scanner reports a file, it posts a PathSaveTask to the activity's handler with
 * the scanned Uri and the values captured at construction.
 */
package app.media;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.pridatix.camera.CamActivity;

public final class ScanCompletedHandler implements MediaScannerConnection.OnScanCompletedListener {
	public final CamActivity activity;
	public final int mediaType;
	public final String privatePath;
	public final boolean landscape;
	public final int msec;

	public ScanCompletedHandler(CamActivity activity, int mediaType, String privatePath, boolean landscape, int msec) {
		this.activity = activity;
		this.mediaType = mediaType;
		this.privatePath = privatePath;
		this.landscape = landscape;
		this.msec = msec;
	}

	@Override
	public final void onScanCompleted(String path, Uri uri) {
		// The task runs on the handler's thread, not inside this scanner callback.
		activity.handler.post(new PathSaveTask(activity, mediaType, uri, privatePath, landscape, msec));
	}
}
