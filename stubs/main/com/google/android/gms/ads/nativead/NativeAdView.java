// Stand-in for the ads SDK's NativeAdView: a frame that holds the asset views and the ad bound to them.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import c.b.b.b.a.b0.b_2;

/**
 * Unlike the SDK's view, setNativeAd here only stores the ad, so no clicks or impressions are
 * tracked on the asset views.
 */
public class NativeAdView extends FrameLayout {
    private View iconView, headlineView, starRatingView, bodyView, callToActionView;
    private MediaView mediaView;
    private b_2 nativeAd;

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getIconView() { return iconView; }

    public void setIconView(View v) { iconView = v; }

    public View getHeadlineView() { return headlineView; }

    public void setHeadlineView(View v) { headlineView = v; }

    public View getStarRatingView() { return starRatingView; }

    public void setStarRatingView(View v) { starRatingView = v; }

    public View getBodyView() { return bodyView; }

    public void setBodyView(View v) { bodyView = v; }

    public View getCallToActionView() { return callToActionView; }

    public void setCallToActionView(View v) { callToActionView = v; }

    public MediaView getMediaView() { return mediaView; }

    public void setMediaView(MediaView v) { mediaView = v; }

    public b_2 getNativeAd() { return nativeAd; }

    public void setNativeAd(b_2 ad) { nativeAd = ad; }
}
