// Stand-in for the ads SDK's AdListener; s(error) = onAdFailedToLoad.
package c.b.b.b.a;

public abstract class c_2 {
    public void s(n error) {
    }
}
