// Stand-in for the ads SDK's AdListener wrapper: a = the app's listener.
package c.b.b.b.e.a;

import c.b.b.b.a.c_2;

public class wi2 {
    public final c_2 a;

    public wi2(c_2 listener) {
        a = listener;
    }
}
