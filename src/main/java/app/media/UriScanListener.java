/*
 * When a media scan completes, posts a UriDeliveryTask to the activity's handler, so the callback
 * gets the URI on the handler's thread, not the scanner's. The URI is null when the scan failed.
 */
package app.media;

import android.media.MediaScannerConnection;
import android.net.Uri;

public final class UriScanListener implements MediaScannerConnection.OnScanCompletedListener {
    public final BaseActivity activity;
    public final kotlin.jvm.functions.Function1<Uri, kotlin.Unit> callback;

    public UriScanListener(BaseActivity baseActivity, kotlin.jvm.functions.Function1<Uri, kotlin.Unit> callback) {
        this.activity = baseActivity;
        this.callback = callback;
    }

    @Override
    public final void onScanCompleted(String path, final Uri uri) {
        activity.handler.post(new UriDeliveryTask(callback, uri));
    }
}
