// Stand-in for the ads SDK's InterstitialAdLoadCallback: a(error) failed, b(ad) loaded.
package c.b.b.b.a.z;

import c.b.b.b.a.n;

public abstract class b_2 {
    public void a(n error) {
    }

    public void b(a_2 ad) {
    }
}
