// Stand-in for the ads SDK's logging: z2 = warning, m2 and s2 = error.
package c.b.b.b.e.a;

import android.util.Log;

public final class ri {
    public static void z2(String msg, Throwable t) {
        Log.w("Ads", msg, t);
    }

    public static void m2(String msg, Throwable t) {
        Log.e("Ads", msg, t);
    }

    public static void s2(String msg, Throwable t) {
        Log.e("Ads", msg, t);
    }
}
