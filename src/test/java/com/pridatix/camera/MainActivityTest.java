/*
 * Robolectric tests for the main screen, covering its buttons, popup menu, ad consent flow, native
 * ad placement, review prompt and interstitial timing. Before each test, NewProcess.start runs and
 * the consent information gets one provider. Tests then change consent fields, screen qualifiers
 * or ad state before calling launch, which runs setup and idles the main looper. Some tests call
 * NewProcess.start again and relaunch, checking a second start within the same test.
 */
package com.pridatix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;

import app.media.AdManager;
import app.media.ConsentManager;
import app.media.NewProcess;
import c.b.b.b.a.b0.b_2;
import c.b.b.b.e.a.ce;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.pridatix.facewarp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Tests set status, region, providers or failure on this object before launch, because the
     * consent check reads them at startup.
     */
    private ConsentInformation consent;
    private ActivityController<MainActivity> controller;

    @Before
    public void newProcess() {
        NewProcess.start();
        consent = ConsentInformation.getInstance(RuntimeEnvironment.getApplication());
        consent.providers.add("provider");
    }

    /**
     * Keeps the controller so tests can drive pause, stop and resume later. Idling runs the work
     * posted during startup before any assertions.
     */
    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buttonsStartTheirScreens() {
        MainActivity activity = launch();
        activity.bPhoto.performClick();
        Intent photos = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(0, photos.getIntExtra("mediaType", -1));
        activity.bVideo.performClick();
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("mediaType", -1));
        activity.bCamera.performClick();
        assertEquals(CamActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Clicking the menu button builds a PopupMenu, and Robolectric records the latest one for
     * inspection.
     */
    private Menu openMenu(MainActivity activity) {
        activity.bMainMenu.performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    @Test
    public void menuOutsideConsentHidesAdSettingsAndOpensAboutAndPrivacy() {
        // Outside the consent region, Ad settings is hidden. About opens a dialog tagged dlgAbout
        // through the framework fragment manager, and Privacy starts ACTION_VIEW on the privacy
        // URL.
        consent.inEeaOrUnknown = false;
        MainActivity activity = launch();
        Menu menu = openMenu(activity);
        assertFalse(menu.findItem(R.id.ad_settings).isVisible());
        assertTrue(menu.findItem(R.id.about).isVisible());

        menu.performIdentifierAction(R.id.about, 0);
        idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("dlgAbout"));

        menu.performIdentifierAction(R.id.privacy, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(activity.getString(R.string.url_privacy), view.getDataString());
    }

    @Test
    public void adSettingsOpensTheConsentForm() {
        // A personalized status with the default region makes Ad settings visible. Choosing it
        // shows the consent form's dialog.
        consent.status = ConsentStatus.PERSONALIZED;
        MainActivity activity = launch();
        Menu menu = openMenu(activity);
        assertTrue(menu.findItem(R.id.ad_settings).isVisible());
        menu.performIdentifierAction(R.id.ad_settings, 0);
        idle();
        assertTrue(ConsentManager.instance.consentForm.dialog.isShowing());
    }

    @Test
    public void consentGivenSetsAdModeAndOutsideEeaStartsAnalytics() {
        // The first launch is in the consent region with NON_PERSONALIZED: the check completes,
        // ads are non-personalized and analytics stays null.
        consent.status = ConsentStatus.NON_PERSONALIZED;
        MainActivity activity = launch();
        assertTrue(activity.consentManager.consentChecked);
        assertTrue(activity.consentManager.nonPersonalizedAds);
        assertNull(activity.analytics);

        // The second launch is outside the region: consent is not required, ads are personalized
        // and analytics is created.
        NewProcess.start();
        consent.inEeaOrUnknown = false;
        activity = launch();
        assertFalse(activity.consentManager.consentRequired);
        assertFalse(activity.consentManager.nonPersonalizedAds);
        assertNotNull(activity.analytics);
    }

    @Test
    public void unknownConsentShowsTheFormAndItsAnswerSetsAdMode() {
        // With no status set, launch shows the form. Closing it with PERSONALIZED, then idling,
        // turns non-personalized ads off.
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ConsentManager.instance.consentForm.close(ConsentStatus.PERSONALIZED);
        idle();
        assertFalse(ConsentManager.instance.nonPersonalizedAds);
    }

    @Test
    public void badProviderListAndFailedUpdateStillReleaseTheCheck() {
        // An empty provider list still marks the check done without showing a dialog. A failed
        // update ("offline") still marks it done and leaves consent required.
        consent.providers.clear();
        MainActivity activity = launch();
        assertTrue(activity.consentManager.consentChecked);
        assertNull(ShadowDialog.getLatestDialog());

        NewProcess.start();
        consent.failure = "offline";
        activity = launch();
        assertTrue(activity.consentManager.consentChecked);
        assertTrue(activity.consentManager.consentRequired);
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void largeScreenBindsNativeAdAfterReturning() {
        MainActivity activity = launch();
        assertEquals(0, activity.adBox.getChildCount());
        activity.bPhoto.performClick();
        controller.pause().stop();
        idle();
        controller.restart().start().resume();
        NativeAdView ad = (NativeAdView) activity.adBox.getChildAt(0);
        assertEquals(activity.getString(R.string.ad_native), ad.getNativeAd().getHeadline());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void nativeAdWithoutMediaIsShown() {
        MainActivity activity = launch();
        AdManager ads = AdManager.Companion.getInstance(activity);
        // Sets a native ad with no media content and a current load time directly. A pause and
        // resume then bind it anyway.
        ads.setNativeAd(new ce("no media") {
            @Override
            public b_2.a getMediaContent() { return null; }
        });
        ads.setNativeLoadTime(System.currentTimeMillis());
        controller.pause().resume();
        NativeAdView ad = (NativeAdView) activity.adBox.getChildAt(0);
        assertEquals("no media", ad.getNativeAd().getHeadline());
    }

    @Test
    public void smallScreenShowsNoNativeAd() {
        MainActivity activity = launch();
        activity.bPhoto.performClick();
        controller.pause().stop();
        idle();
        controller.restart().start().resume();
        assertEquals(0, activity.adBox.getChildCount());
        assertNull(AdManager.Companion.getInstance(activity).getNativeAd());
    }

    @Test
    public void reviewIsRequestedAfterFiveSaves() {
        // Only create runs first, so the fake review manager replaces the real one before start.
        // After five saves, resume records 5 as ratingLastAsked and gets review info; the next
        // resume clears that info.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        activity.reviewManager = new FakeReviewManager(activity);
        for (int i = 0; i < 5; i++) activity.userData.incrementSaves();
        controller.start().resume();
        idle();
        assertEquals(5, activity.userData.prefs.getInt("ratingLastAsked", 0));
        assertNotNull(activity.reviewInfo);
        controller.pause().resume();
        idle();
        assertNull(activity.reviewInfo);
    }

    @Test
    public void interstitialKeepsCooldownAndRetriesFailedOrStaleLoads() {
        MainActivity activity = launch();
        AdManager ads = activity.interstitialManager;
        assertNotNull(ads.getInterstitialAd());
        // Once shown, a freshly reloaded ad is refused by the cooldown.
        assertTrue(activity.showInterstitialAd());
        ads.loadInterstitial(activity, null);
        idle();
        assertFalse(activity.showInterstitialAd());

        // With the cooldown cleared and a load 7,200,000 ms (two hours) old, show returns false
        // but starts a new load, which replaces the stale ad.
        ads.setLastShownTime(0);
        ads.setLoadTime(System.currentTimeMillis() - 2 * 3600_000L);
        Object stale = ads.getInterstitialAd();
        assertFalse(activity.showInterstitialAd());
        idle();
        assertNotNull(ads.getInterstitialAd());
        assertTrue(stale != ads.getInterstitialAd());

        // A failed load sets loadFailed. After the failure is cleared, the next show returns false
        // and retries the load, and once idle, show succeeds.
        c.b.b.b.e.a.qm2.c().failure = new c.b.b.b.a.n(3, "no fill", "ads", null, null);
        ads.loadInterstitial(activity, null);
        idle();
        assertTrue(ads.getLoadFailed());
        c.b.b.b.e.a.qm2.c().failure = null;
        assertFalse(activity.showInterstitialAd());
        idle();
        assertTrue(activity.showInterstitialAd());
    }
}
