// Stand-in for the ads SDK's native ad loader builder (u5 ad listener, E3 options, B0 AdListener, q4 build)
// and the loader it builds (d1 load). A load answers on the main thread: the ee listener gets an ad of
// the ad unit, or, while qm2.c().failure is set, the AdListener gets the error.
package c.b.b.b.e.a;

import android.os.Handler;
import android.os.Looper;

import c.b.b.b.a.n;

public class pk2 {
    public final String adUnitId;
    public ee adLoaded;
    public wi2 adListener;

    pk2(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void u5(ee listener) {
        adLoaded = listener;
    }

    public void E3(y2 options) {
    }

    public void B0(wi2 listener) {
        adListener = listener;
    }

    public pk2 q4() {
        return this;
    }

    public void d1(dj2 parcel) {
        new Handler(Looper.getMainLooper()).post(() -> {
            n failure = qm2.c().failure;
            if (failure != null) {
                if (adListener != null) adListener.a.s(failure);
            } else if (adLoaded != null) {
                adLoaded.a.a(new ce(adUnitId));
            }
        });
    }
}
