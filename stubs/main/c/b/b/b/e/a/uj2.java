// Stand-in for the ads SDK's remote call that creates a native ad loader builder for an ad unit.
package c.b.b.b.e.a;

import android.content.Context;

public class uj2 {
    private final String adUnitId;

    public uj2(pj2 clientApi, Context context, String adUnitId, ab adapters) {
        this.adUnitId = adUnitId;
    }

    public pk2 b(Context context, boolean remote) {
        return new pk2(adUnitId);
    }
}
