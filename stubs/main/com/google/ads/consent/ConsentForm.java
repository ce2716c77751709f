// Stand-in for the consent SDK's ConsentForm: g() loads (listener c()), h() shows a dialog with the offered
// options (listener d()), close(status) stores the status and reports onConsentFormClosed.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

/**
 * Unlike the SDK's form, which loads a web page and reports an error when shown before loading,
 * this one needs no load, shows a plain dialog titled with the privacy URL and reports no errors.
 */
public class ConsentForm {
    private final Builder builder;
    public AlertDialog dialog;

    public ConsentForm(Builder builder, Object unused) {
        this.builder = builder;
    }

    public void g() {
        new Handler(Looper.getMainLooper()).post(() -> builder.listener.c());
    }

    public void h() {
        AlertDialog.Builder b = new AlertDialog.Builder(builder.context)
                .setTitle(builder.privacyUrl.toString()).setCancelable(false);
        if (builder.personalized) b.setPositiveButton("Personalized ads", (d, w) -> close(ConsentStatus.PERSONALIZED));
        if (builder.nonPersonalized) b.setNegativeButton("Non-personalized ads", (d, w) -> close(ConsentStatus.NON_PERSONALIZED));
        dialog = b.show();
        builder.listener.d();
    }

    public void close(ConsentStatus status) {
        if (dialog != null) dialog.dismiss();
        ConsentInformation.getInstance(builder.context).status = status;
        builder.listener.onConsentFormClosed(status, false);
    }

    public static class Builder {
        final Context context;
        final URL privacyUrl;
        ConsentFormListener listener;
        boolean personalized, nonPersonalized;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder i() {
            personalized = true;
            return this;
        }

        public Builder h() {
            nonPersonalized = true;
            return this;
        }
    }
}
