// Stand-in for the analytics measurement client (FirebaseAnalytics.b). Nothing is sent: while collection
// is enabled (see f), f(...) logs each event and keeps it in events as (name, params). e runs its tasks.
package c.b.b.b.e.d;

import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class g {
    public final Executor e = Runnable::run;
    public volatile boolean collectionEnabled;
    public final List<Pair<String, Bundle>> events = new CopyOnWriteArrayList<>();

    public void f(String origin, String name, Bundle params, boolean fromApp, boolean fromUser, Long timestamp) {
        if (!collectionEnabled) return;
        Log.i("FirebaseAnalytics", "event " + name + " " + params);
        events.add(new Pair<>(name, params));
    }
}
