// Stand-in for Firebase Analytics, one per application: b is its measurement client, which keeps events.
package com.google.firebase.analytics;

import android.content.Context;

import c.b.b.b.e.d.g;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final Context context;
    public final g b = new g();

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new FirebaseAnalytics(app);
        return instance;
    }
}
