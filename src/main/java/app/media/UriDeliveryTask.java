/*
 * Passes the stored URI to the Kotlin callback on the thread that runs this task, ignoring the
 * Unit it returns.
 */
package app.media;

import android.net.Uri;

public final class UriDeliveryTask implements Runnable {
    public final kotlin.jvm.functions.Function1<Uri, kotlin.Unit> callback;
    public final Uri uri;

    public UriDeliveryTask(kotlin.jvm.functions.Function1<Uri, kotlin.Unit> callback, Uri uri) {
        this.callback = callback;
        this.uri = uri;
    }

    @Override
    public final void run() {
        callback.invoke(uri);
    }
}
