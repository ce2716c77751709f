// Stand-in for the ads SDK's native ad loaded-listener wrapper: a = the app's listener.
package c.b.b.b.e.a;

import c.b.b.b.a.b0.b_2;

public class ee {
    public final b_2.c a;

    public ee(b_2.c listener) {
        a = listener;
    }
}
