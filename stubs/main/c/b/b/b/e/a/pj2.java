// Stand-in for the ads SDK's client API (zj2.a.c); the stand-in builds its loaders in uj2.
package c.b.b.b.e.a;

public class pj2 {
}
