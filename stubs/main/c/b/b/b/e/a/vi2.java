// Stand-in for the ads SDK's interstitial load callback wrapper: a = the app's callback.
package c.b.b.b.e.a;

import c.b.b.b.a.z.b_2;

public class vi2 {
    public final b_2 a;

    public vi2(b_2 callback, h8 loader) {
        a = callback;
    }
}
