// Stand-in for the ads SDK's FullScreenContentCallback: a() dismissed, b(error) failed to show, c() showed.
package c.b.b.b.a;

public abstract class l {
    public void a() {
    }

    public void b(a_2 error) {
    }

    public void c() {
    }
}
