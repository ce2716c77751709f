// Stand-in for the ads SDK's client registry: a.c is the client API.
package c.b.b.b.e.a;

public class zj2 {
    public static final zj2 a = new zj2();
    public final pj2 c = new pj2();
}
