// Stand-in for the ads SDK's interstitial loader. c6 answers on the main thread through the callback:
// b(ad) with a new ad, or a(error) while qm2.c().failure is set. b = its remote side, itself here.
package c.b.b.b.e.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import c.b.b.b.a.n;
import c.b.b.b.a.z.a_2;

public class h8 {
    public final h8 b = this;

    public h8(Context context, String adUnitId) {
    }

    public void c6(dj2 parcel, vi2 callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            n failure = qm2.c().failure;
            if (failure != null) callback.a.a(failure);
            else callback.a.b(new a_2());
        });
    }
}
