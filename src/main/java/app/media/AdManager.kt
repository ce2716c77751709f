/*
 * Holds one shared AdManager that loads an interstitial ad and a native ad, each into its own
 * field with a load timestamp. getInstance must be called first: on its first call it runs setup
 * with the application context, installs the test-device configuration and creates the instance.
 * Both load methods build their request through applyConsentExtras, so the nonPersonalizedAds
 * consent flag reaches every request. Callbacks fill the fields and then report to the optional
 * AdLoadListener. lastShownTime is not set here; isStale compares it with a three-minute cooldown.
 */
package app.media

import android.content.Context
import android.os.Bundle
import android.os.RemoteException
import c.b.b.b.e.a.ab
import c.b.b.b.e.a.ce
import c.b.b.b.e.a.dj2
import c.b.b.b.e.a.ee
import c.b.b.b.e.a.h8
import c.b.b.b.e.a.nm2
import c.b.b.b.e.a.pj2
import c.b.b.b.e.a.pk2
import c.b.b.b.e.a.qm2
import c.b.b.b.e.a.ri
import c.b.b.b.e.a.uj2
import c.b.b.b.e.a.vi2
import c.b.b.b.e.a.wi2
import c.b.b.b.e.a.zj2
import com.google.ads.mediation.admob.AdMobAdapter
import com.pridatix.facewarp.R
import java.util.ArrayList
import java.util.Arrays
import java.util.Objects

/**
 * Loads interstitial and native ads and keeps the shared ad state.
 */
class AdManager private constructor() {
    /**
     * Set only by a successful interstitial load, and cleared at the start of every
     * loadInterstitial.
     */
    var interstitialAd: c.b.b.b.a.z.a_2? = null
    /**
     * Replaced by each native load; any previous ad is destroyed first.
     */
    var nativeAd: c.b.b.b.a.b0.b_2? = null
    /**
     * Wall-clock millis of the last successful interstitial load; stays 0 until one succeeds.
     */
    var loadTime = 0L
    var nativeLoadTime = 0L
    /**
     * Zero until assigned, so isStale returns true from the start.
     */
    var lastShownTime = 0L
    /**
     * True only after the interstitial failure callback runs; reset to false when a new
     * interstitial load begins.
     */
    var loadFailed = false
    private val showCooldown = 3 * 60 * 1000L          // min cooldown between successive ads

    /**
     * True once at least 180000 ms have passed since lastShownTime. For example, if an ad was
     * shown at 1000000, this is true from 1180000 on.
     */
    fun isStale() = System.currentTimeMillis() - lastShownTime >= showCooldown

    /**
     * Each method gets true on success and false on failure; for native ads, false comes from the
     * ad listener's s override.
     */
    interface AdLoadListener {
        fun onInterstitialLoaded(loaded: Boolean)
        fun onNativeLoaded(loaded: Boolean)
    }

    /**
     * Creates the ConsentManager singleton on first use, so callers need not set it up. Only when
     * nonPersonalizedAds is set does the builder get an extras bundle with npa=1, registered under
     * AdMobAdapter.
     */
    fun applyConsentExtras(builder: c.b.b.b.a.e.a_2) {
        if (ConsentManager.instance == null) ConsentManager.instance = ConsentManager()
        val cm = ConsentManager.instance!!
        if (cm.nonPersonalizedAds) {
            val extras = Bundle().apply { putString("npa", "1") }
            builder.a(AdMobAdapter::class.java, extras)
        }
    }

    /**
     * Clears the old ad and the failure flag before requesting, so interstitialAd is null until a
     * callback fires. On failure the listener gets false and then loadFailed is set; on success
     * the ad and loadTime are stored before the listener gets true.
     */
    fun loadInterstitial(context: Context, listener: AdLoadListener?) {
        interstitialAd = null
        loadFailed = false
        val builder = c.b.b.b.a.e.a_2()
        applyConsentExtras(builder)
        val request = nm2(builder.a)
        val adUnitId = context.resources.getString(R.string.ad_inter)
        // The application context, not the caller's, is passed on, so the load does not hold on to
        // the calling context.
        val appContext = context.applicationContext
        val callback = object : c.b.b.b.a.z.b_2() {
            override fun a(adError: c.b.b.b.a.n) {
                listener?.onInterstitialLoaded(false)
                loadFailed = true
            }

            override fun b(interstitialAd: c.b.b.b.a.z.a_2) {
                this@AdManager.interstitialAd = interstitialAd
                loadTime = System.currentTimeMillis()
                listener?.onInterstitialLoaded(true)
            }
        }
        // argument checks before the load request
        b.t.a_2.o(appContext, "Context cannot be null.")
        b.t.a_2.o(adUnitId, "AdUnitId cannot be null.")
        b.t.a_2.o(callback, "LoadCallback cannot be null.")
        val loader = h8(appContext, adUnitId)
        try {
            loader.b.c6(dj2.a(appContext, request), vi2(callback, loader))
        } catch (e: RemoteException) {
            ri.z2("#007 Could not call remote method.", e)
            callback.a(c.b.b.b.a.n(0, "Internal Error.", "com.google.android.gms.ads", null, null))
        }
    }

    /**
     * Destroys and drops the previous native ad, configures builderProxy step by step, then sends
     * the request. Each step catches its own RemoteException and only logs it, so the later steps
     * still run.
     */
    fun loadNativeAd(context: Context, listener: AdLoadListener?) {
        val oldAd = nativeAd
        if (oldAd != null) {
            try {
                (oldAd as ce).a.destroy()
            } catch (e: RemoteException) {
                ri.m2("", e)
            }
        }
        nativeAd = null
        val adUnitId = context.resources.getString(R.string.ad_native)
        val appContext = context.applicationContext
        b.t.a_2.o(appContext, "context cannot be null")
        val clientApi: pj2 = zj2.a.c
        val builderProxy = uj2(clientApi, appContext, adUnitId, ab()).b(appContext, false) as pk2
        try {
            // On success the ad and nativeLoadTime are stored before the listener is told true.
            builderProxy.u5(ee { ad ->
                nativeAd = ad
                nativeLoadTime = System.currentTimeMillis()
                listener?.onNativeLoaded(true)
            })
        } catch (e: RemoteException) {
            ri.s2("Failed to add google native ad listener", e)
        }
        val optionsBuilder = c.b.b.b.a.b0.c_2.a_2()
        optionsBuilder.e = 1
        val options = optionsBuilder.a()
        try {
            val videoOptions = options.e
            // Packs the built options into one object passed to E3; the video options are wrapped
            // only when present.
            builderProxy.E3(
                c.b.b.b.e.a.y2(
                    4, options.a, -1, options.c, options.d,
                    if (videoOptions != null) c.b.b.b.e.a.r(videoOptions) else null,
                    options.f, options.b
                )
            )
        } catch (e: RemoteException) {
            ri.s2("Failed to specify native ad options", e)
        }
        // Only the failure override s is supplied; it reports false and, unlike the interstitial
        // path, sets no flag.
        val adListener = object : c.b.b.b.a.c_2() {
            override fun s(adError: c.b.b.b.a.n) {
                listener?.onNativeLoaded(false)
            }
        }
        try {
            builderProxy.B0(wi2(adListener))
        } catch (e: RemoteException) {
            ri.s2("Failed to set AdListener.", e)
        }
        // Stays null if building throws; in that case the request below is not sent and the
        // listener gets no callback.
        var adLoader: c.b.b.b.a.d_2? = null
        try {
            adLoader = c.b.b.b.a.d_2(appContext, builderProxy.q4())
        } catch (e: RemoteException) {
            ri.m2("Failed to build AdLoader.", e)
        }
        // The request is built after the loader, through the same consent extras as interstitials.
        val builder = c.b.b.b.a.e.a_2()
        applyConsentExtras(builder)
        val request = nm2(builder.a)
        if (adLoader != null) {
            try {
                adLoader.b.d1(dj2.a(adLoader.a, request))
            } catch (e: RemoteException) {
                ri.m2("Failed to load ad.", e)
            }
        }
    }

    companion object {
        /**
         * Volatile with a private setter, so reads on any thread see the latest instance and only
         * getInstance assigns it.
         */
        @Volatile
        var instance: AdManager? = null
            private set

        /**
         * Synchronized, so concurrent first calls create just one instance. Setup and the
         * test-device configuration run only on that first call, before the instance is published.
         */
        @Synchronized
        fun getInstance(context: Context): AdManager {
            if (instance == null) {
                b.t.a_2.G(context.applicationContext)
                configureTestDevices()
                instance = AdManager()
            }
            return instance!!
        }

        /**
         * Copies the 18 fixed device ids into a new ArrayList and builds a configuration from
         * them, with -1, -1 and nulls as the other arguments.
         */
        fun configureTestDevices() {
            val testDeviceIds = Arrays.asList(
                "C08AA2A99EC34844C44AFEF4F4249B99",
                "293AF2590129B4142421E071EF2F7CE2",
                "A5A1373C72F590F8AE539A965554ECD8",
                "5532139937AC81D5B1CB36FEDF0C5C12",
                "9EBF8CBDF48BC6B7EA3634D50470198A",
                "7C7AEE5F52027D8F873DB7D21E70979A",
                "88F7ECBC9DF86A4C8A73D39836B9F717",
                "511B3192F35B672C420FF0613B0C1CD3",
                "B59710854C421DD8EB6CF897A8C00977",
                "CBCC9803329130A251805915730D1BD9",
                "98CD510967C0AD2C0286E1EFE433B296",
                "C88B04E91F0004C79CE193027D1C2E13",
                "248055A4A0B3DB3CD550EA0DEFAF5E90",
                "F08CB4CC8DE824AA0EA1BE577A7B6911",
                "90FF5D203AE808664E8C4B43570B9165",
                "C1D05D516ABCF9A2961A48C818982B3E",
                "2EE056B9745B1A73ABD3D7582AD70E3A",
                "754DDB036EF35040D4476F13D01F42D0"
            )
            val list = ArrayList<String>()
            list.clear()
            list.addAll(testDeviceIds)
            val configuration = c.b.b.b.a.q(-1, -1, null, list, null)
            val requestManager = qm2.c()
            b.t.a_2.h(true, "Null passed to setRequestConfiguration.")
            // install the test-device request configuration
            synchronized(requestManager.c_4) {
                val previous = requestManager.h
                requestManager.h = configuration
                if (requestManager.d != null) {
                    Objects.requireNonNull(previous)
                }
            }
        }
    }
}
