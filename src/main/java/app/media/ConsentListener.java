/*
 * Handles the result of a consent info update for ConsentManager. It marks the check as done and
 * records whether consent is required and whether ads must be non-personalized. It then either
 * shows the consent form or ends the flow through callback.onConsentDone.
 */
package app.media;

import android.content.Context;
import android.util.Log;

import com.google.ads.consent.ConsentData;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.ArrayList;

public class ConsentListener implements ConsentInfoUpdateListener {

public final ConsentInformation information;
public final ConsentManager.ConsentCallback callback;
public final Context context;
public final ConsentManager owner;

public ConsentListener(ConsentManager owner, ConsentInformation information, ConsentManager.ConsentCallback callback, Context context) {
    this.owner = owner;
    this.information = information;
    this.callback = callback;
    this.context = context;
}

@Override
public void onConsentInfoUpdated(ConsentStatus consentStatus) {
    owner.consentChecked = true;
    // When h().g() is false, consent is treated as not required and personalized ads are allowed,
    // and the flow ends at once.
    if (!information.h().g()) {
        owner.consentRequired = false;
        owner.nonPersonalizedAds = false;
        callback.onConsentDone();
        return;
    }

    // Consent information is available now. Check the ConsentStatus to see
    // if consent has been given.
    ArrayList<?> providerList;
    // The provider list is copied while holding the information object's lock, so later checks use
    // a fixed snapshot.
    synchronized (information) {
        ConsentData consentData = information.h();
        providerList = new ArrayList<>(consentData.a());
    }
    // An empty list, or one with more than 12 providers, ends the flow without changing
    // consentRequired or nonPersonalizedAds.
    if (providerList.size() < 1 || providerList.size() > 12) {
        Log.e("Consent", "invalid provider list");
        callback.onConsentDone();
    } else {
        if (consentStatus == ConsentStatus.UNKNOWN) {
            // An UNKNOWN status hands the callback to showConsentForm instead of ending the flow
            // here.
            owner.showConsentForm(context, callback);
        } else {
            // Any status other than PERSONALIZED, NON_PERSONALIZED for example, sets
            // nonPersonalizedAds to true.
            owner.nonPersonalizedAds = consentStatus != ConsentStatus.PERSONALIZED;
            callback.onConsentDone();
        }
    }
}

@Override
public void onFailedToUpdateConsentInfo(String errorDescription) {
    // User's consent status failed to update.
    owner.consentChecked = true;
    // A failed update still ends the flow, leaving the ad flags unchanged.
    callback.onConsentDone();
}

}
