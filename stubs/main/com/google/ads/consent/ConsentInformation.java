// Stand-in for the consent SDK's ConsentInformation, one per application. There is no consent server:
// the plain fields below are what an update reports (status, or failure when set), h() is built from
// inEeaOrUnknown and providers, and a closed ConsentForm stores its status here.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ConsentInformation {
    private static ConsentInformation instance;
    private final Context context;
    public volatile ConsentStatus status = ConsentStatus.UNKNOWN;
    public volatile boolean inEeaOrUnknown = true;
    public final List<String> providers = new ArrayList<>();
    public volatile String failure;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new ConsentInformation(app);
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failure != null) listener.onFailedToUpdateConsentInfo(failure);
            else listener.onConsentInfoUpdated(status);
        });
    }

    public ConsentData h() {
        return new ConsentData(inEeaOrUnknown, new ArrayList<>(providers));
    }
}
