// Stand-in for the analytics measurement client (FirebaseAnalytics.b). Nothing is sent: while collection
// is enabled (see f), f(...) logs each event. e runs its tasks.
package c.b.b.b.e.d;

import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.Executor;

public class g {
    public final Executor e = Runnable::run;
    public volatile boolean collectionEnabled;

    public void f(String origin, String name, Bundle params, boolean fromApp, boolean fromUser, Long timestamp) {
        if (!collectionEnabled) return;
        Log.i("FirebaseAnalytics", "event " + name + " " + params);
    }
}
