/*
 * Builds and shows the consent form using the privacy URL from resources, then tells the caller
 * through ConsentCallback. The callback fires when the form closes, when the form reports an
 * error, or when the try block in c() throws, so a waiting caller can continue in each case.
 * Closing the form also records whether ads must be non-personalized. The builder is configured,
 * the form is stored in consentForm, and only then is g() called on it.
 */
package app.media;

import android.content.Context;
import android.util.Log;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.pridatix.facewarp.R;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager {

    /**
     * Starts null, and this class never assigns it.
     */
    public static ConsentManager instance = null;

    public ConsentForm consentForm;

    public interface ConsentCallback {
        void onConsentDone();
    }

    public void showConsentForm(final Context context, final ConsentCallback callback) {
        URL privacyUrl;
        try {
            privacyUrl = new URL(context.getString(R.string.url_privacy));
        } catch (MalformedURLException e) {
            throw new RuntimeException("Invalid URL");
        }
        ConsentForm.Builder builder = new ConsentForm.Builder(context, privacyUrl);
        builder.withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                // Any status other than PERSONALIZED, such as NON_PERSONALIZED or UNKNOWN,
                // switches to non-personalized ads.
                nonPersonalizedAds = (consentStatus != ConsentStatus.PERSONALIZED);
                if (callback != null) {
                    callback.onConsentDone();
                }
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                Log.e("Consent", "onConsentFormError " + errorDescription);
                if (callback != null) {
                    callback.onConsentDone();
                }
            }

            @Override
            public void c() {
                try {
                    // Reads the field that is assigned before g() is called on the form; a throw
                    // here still releases the caller.
                    consentForm.h();
                }
                catch (Exception e) {
                    Log.e("Consent", "form.show", e);
                    if (callback != null) {
                        callback.onConsentDone();
                    }
                }
            }

            @Override
            public void d() {
            }
        });
        builder.i();
        builder.h();
        (consentForm = new ConsentForm(builder, null)).g();
    }

    public boolean consentChecked = false;
    public boolean consentRequired = true;
    public boolean nonPersonalizedAds = true;
}
