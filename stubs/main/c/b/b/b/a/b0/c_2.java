// Stand-in for the ads SDK's NativeAdOptions and its Builder (a_2; e = AdChoices placement).
package c.b.b.b.a.b0;

public class c_2 {
    public final boolean a = false;
    public final int b = 0;
    public final boolean c = false;
    public final int d;
    public final Object e = null;
    public final boolean f = false;

    c_2(a_2 builder) {
        d = builder.e;
    }

    public static class a_2 {
        public int e = 1;

        public c_2 a() {
            return new c_2(this);
        }
    }
}
