package app.media;

import android.net.Uri;

/**
 * Runnable that hands the captured Uri to the callback once it runs.
 */
public final /* synthetic */ class UriCallbackTask implements Runnable {
    public final /* synthetic */ kotlin.jvm.functions.Function1<Uri, kotlin.Unit> callback;
    public final /* synthetic */ Uri uri;

    public UriCallbackTask(kotlin.jvm.functions.Function1<Uri, kotlin.Unit> callback, Uri uri) {
        this.callback = callback;
        this.uri = uri;
    }

    @Override // java.lang.Runnable
    public final void run() {
        kotlin.jvm.functions.Function1<Uri, kotlin.Unit> callback = this.callback;
        Uri uri = this.uri;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(callback, "$callback");
        callback.invoke(uri);
    }
}
