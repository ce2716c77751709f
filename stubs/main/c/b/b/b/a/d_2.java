// Stand-in for the ads SDK's AdLoader: a = its context, b = the loader that serves d1(request).
package c.b.b.b.a;

import android.content.Context;

import c.b.b.b.e.a.pk2;

public class d_2 {
    public final Context a;
    public final pk2 b;

    public d_2(Context context, pk2 loader) {
        a = context;
        b = loader;
    }
}
