package app.media;

import android.net.Uri;

/**
 * Runnable that hands the captured Uri to the callback once it runs.
 */
public final /* synthetic */ class UriDeliveryTask implements Runnable {
    public final /* synthetic */ d.g.a.l callback;
    public final /* synthetic */ Uri uri;

    public UriDeliveryTask(d.g.a.l callback, Uri uri) {
        this.callback = callback;
        this.uri = uri;
    }

    @Override // java.lang.Runnable
    public final void run() {
        d.g.a.l callback = this.callback;
        Uri uri = this.uri;
        d.g.b.h.d(callback, "$callback");
        callback.a(uri);
    }
}
