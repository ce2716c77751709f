// Stand-in for the ads SDK's InterstitialAd. It has no ad screen: showing reports shown, then dismissed.
package c.b.b.b.a.z;

import android.app.Activity;

import c.b.b.b.a.l;

public class a_2 {
    public l callback;
    public Activity shownOn;

    public void a(l callback) {
        this.callback = callback;
    }

    public void b(Activity activity) {
        if (shownOn != null) {
            if (callback != null) {
                callback.b(new c.b.b.b.a.a_2(1, "The ad has already been shown.", "com.google.android.gms.ads"));
            }
            return;
        }
        shownOn = activity;
        if (callback != null) {
            callback.c();
            callback.a();
        }
    }
}
