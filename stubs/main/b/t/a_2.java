// Stand-in for the ads SDK's Preconditions (o = not null, h = argument check) and MobileAds.initialize (G).
package b.t;

import android.content.Context;

import c.b.b.b.e.a.qm2;

public final class a_2 {
    public static <T> T o(T value, String message) {
        if (value == null) throw new NullPointerException(message);
        return value;
    }

    public static void h(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }

    public static void G(Context context) {
        qm2.c().d = context.getApplicationContext();
    }
}
