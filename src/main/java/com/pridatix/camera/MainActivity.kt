/*
 * Serves as the app's home screen: three buttons open the photo gallery, the video gallery or the
 * camera, and a fourth shows a popup menu whose ad-settings item depends on consent. onCreate
 * binds the views, starts a consent check, attaches the ad manager, preloads an interstitial and
 * decides whether the screen can hold a native ad. On large screens onResume renders the manager's
 * native ad into adBox and onStop clears it, reloading only after a trip to a launched screen,
 * which returnedFromActivity records. onResume also drives the in-app review flow from save counts
 * kept in preferences.
 */
package com.pridatix.camera

import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RatingBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.media.AdClosedListener
import app.media.AdManager
import app.media.BaseActivity
import app.media.ConsentListener
import app.media.ConsentManager
import app.media.MediaCache
import app.media.MenuItemClickListener
import app.media.ReviewCompleteListener
import app.media.ReviewFlowListener

import com.google.ads.consent.ConsentInformation
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.pridatix.facewarp.R

class MainActivity : BaseActivity(), View.OnClickListener {

    lateinit var bPhoto: Button
    lateinit var bVideo: Button
    lateinit var bCamera: Button

    lateinit var bMainMenu: Button
    lateinit var adBox: ConstraintLayout
    /**
     * Set once in onCreate from the display size; when false, onResume and onStop never touch
     * adBox.
     */
    var isLargeScreen = false

    lateinit var reviewManager: ReviewManager
    /**
     * Exposed as a plain field; when non-null, the next onResume consumes it and launches the
     * review flow instead of requesting a new one.
     */
    @JvmField var reviewInfo: ReviewInfo? = null

    /**
     * Set when this activity starts another screen, read in onStop to decide whether to load a
     * fresh native ad, and reset in onResume on large screens.
     */
    var returnedFromActivity = false
    val TAG = "MainActivity"

    /**
     * Clears the MediaCache state so GalleryActivity starts from an empty cache, then passes
     * mediaType in the extras. The log name is main_photo only for 0; any other value logs
     * main_video.
     */
    fun startGallery(mediaType: Int) {
        val cache = MediaCache.getInstance()
        cache.currentKey = null
        cache.totalCount = 0
        cache.keys.clear()
        cache.entries.clear()
        val intent = Intent(this, GalleryActivity::class.java)
        val bundle = Bundle()
        bundle.putInt("mediaType", mediaType)
        intent.putExtras(bundle)
        startActivity(intent)

        logButtonClick(if (mediaType == 0) "main_photo" else "main_video")
        returnedFromActivity = true
    }

    override fun onClick(view: View?) {
        // Views are compared by identity, so only these exact bound buttons match.
        if (view === bMainMenu) {
            PopupMenu(this, bMainMenu).apply {
                menuInflater.inflate(R.menu.main, menu)
                // Without required consent the ad-settings entry has no purpose, so it is hidden
                // before the menu is shown.
                if (!consentManager.consentRequired) {
                    menu.findItem(R.id.ad_settings).run { isVisible = false }
                }
                setOnMenuItemClickListener(MenuItemClickListener(this@MainActivity))
            }.show()
        } else if (view === bPhoto) startGallery(0)
        else if (view === bVideo) startGallery(1)
        else if (view === bCamera) {
            startActivity(Intent(this, CamActivity::class.java))
            logButtonClick("main_camera")
            returnedFromActivity = true
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        bPhoto = bindButton(R.id.photo)
        bVideo = bindButton(R.id.video)
        bCamera = bindButton(R.id.camera)
        bMainMenu = bindButton(R.id.main_menu)
        adBox = findViewById(R.id.ad_box)

        // The consent check runs once, at the app's start; only analytics waits for its answer (initAds).
        if (!consentManager.consentChecked) {
            val information = ConsentInformation.getInstance(applicationContext)
            information.requestConsentInfoUpdate(arrayOf(getString(R.string.ad_publisher)),
                ConsentListener(consentManager, information, ConsentManager.ConsentCallback { initAds() }, this))
        }

        AdManager.getInstance(this).run {
            // The AdManager from getInstance is stored in the inherited interstitialManager, which
            // every later ad call in this class goes through.
            interstitialManager = this
        }


        packageManager.setComponentEnabledSetting(ComponentName(packageName, "com.google.android.play.core.common.PlayCoreDialogWrapperActivity"),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        // Falls back to the activity itself if applicationContext is null.
        reviewManager = ReviewManagerFactory.create(applicationContext ?: this)

        interstitialManager?.loadInterstitial(this, null)

        displayMetrics.let {
            val smallestWidth = Math.min(it.widthPixels, it.heightPixels) / it.density
            val largestWidth = Math.max(it.widthPixels, it.heightPixels) / it.density

            // Both sizes are in dp. For example, 1080x2340 px at density 2.75 gives 392.7 and
            // 850.9 dp, so it counts as large; 720x1280 at density 2.0 gives 360 and 640, and 640
            // < 665 keeps it small.
            if (largestWidth >= 665 && smallestWidth >= 320) {
                isLargeScreen = true
            }
        }
    }

    public override fun onDestroy() {
        // Removes the ad view first, then destroys the native ad and clears the manager's
        // reference, so a later onResume's nativeAd check cannot render a destroyed ad.
        adBox.removeAllViews()
        interstitialManager?.run {
            nativeAd?.destroy()
            nativeAd = null
        }

        super.onDestroy()
    }

    public override fun onPause() {
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()

        if (isLargeScreen) {
            // The box is emptied and hidden before every render, so at most one ad view is ever
            // inside it and nothing shows when no fresh ad exists.
            adBox.removeAllViews()
            adBox.visibility = View.INVISIBLE

            returnedFromActivity = false
            if (interstitialManager?.nativeAd != null) {
                // A stale native ad is only logged, not shown
                if (interstitialManager?.let { manager -> System.currentTimeMillis() - manager.nativeLoadTime >= 3600000L } == true) {
                    logError("OLD_NATIVE_AD")
                } else with(layoutInflater.inflate(R.layout.native_ad, null) as NativeAdView) {
                    interstitialManager?.let { manager ->
                        val ad = manager.nativeAd!!

                        // Asset views must be registered on the NativeAdView before setNativeAd is
                        // called below.
                        iconView = findViewById(R.id.ad_app_icon)
                        headlineView = findViewById(R.id.ad_headline)
                        starRatingView = findViewById(R.id.ad_stars)
                        bodyView = findViewById(R.id.ad_body)
                        callToActionView = findViewById(R.id.ad_call_to_action)
                        mediaView = findViewById<MediaView>(R.id.ad_media)

                        (iconView as ImageView).apply {
                            // Each missing asset hides its view with INVISIBLE, which keeps its
                            // layout space so the other views stay in place.
                            ad.icon?.apply {
                                setImageDrawable(drawable)
                                visibility = View.VISIBLE
                            } ?: run { visibility = View.INVISIBLE }
                        }

                        (headlineView as TextView).apply {
                            ad.headline?.apply {
                                text = this
                                visibility = View.VISIBLE
                            } ?: run { visibility = View.INVISIBLE }
                        }

                        (starRatingView as RatingBar).apply {
                            ad.starRating?.apply {
                                rating = toFloat()
                                visibility = View.VISIBLE
                            } ?: run { visibility = View.INVISIBLE }
                        }

                        (bodyView as TextView).apply {
                            ad.body?.apply {
                                text = this
                                visibility = View.VISIBLE
                            } ?: run { visibility = View.INVISIBLE }
                        }

                        mediaView.mediaContent = ad.mediaContent

                        (callToActionView as Button).apply {
                            ad.callToAction?.apply {
                                text = this
                                visibility = View.VISIBLE
                            } ?: run { visibility = View.INVISIBLE }
                        }

                        setNativeAd(ad)

                        // An ad may carry no media content.
                        val mediaContent = ad.mediaContent
                        if (mediaContent?.hasVideoContent() == true) {
                            // For video ads, the manager receives the video lifecycle callbacks
                            // through AdClosedListener.
                            mediaContent.videoController.setVideoLifecycleCallbacks(AdClosedListener(manager))
                        } else {
                            mediaContent?.mainImage
                        }
                    }
                    adBox.addView(this)
                    adBox.visibility = View.VISIBLE
                }
            }
        }

        userData.run {
            val saves = prefs.getInt("saves", 0)
            val lastAskedSaves = prefs.getInt("ratingLastAsked", 0)

            // A pending reviewInfo is cleared before launching, so one result launches the flow
            // only once. If it is null, the block after the elvis is run instead.
            reviewInfo?.let {
                reviewInfo = null

                reviewManager.launchReviewFlow(this@MainActivity, it).run {
                    addOnCompleteListener(ReviewFlowListener(this@MainActivity))
                }
            } ?: {
                // A review is requested after at least five new saves. Both counters default to 0,
                // so the first request comes at 5 saves; with saves 12 and lastAsked 7 a request
                // is made and 12 is stored, so the next comes at 17.
                if (saves - lastAskedSaves >= 5) {
                    reviewManager.run {
                        requestReviewFlow().run {
                            addOnCompleteListener(ReviewCompleteListener(this@MainActivity))
                        }
                    }

                    // Remember the save count at which the review was requested
                    val editor: SharedPreferences.Editor = prefs.edit()
                    editor.putInt("ratingLastAsked", saves)
                    editor.apply()
                }
            }()
        }
    }

    public override fun onStop() {
        super.onStop()

        if (isLargeScreen) {
            // Clears the rendered ad when the activity is no longer visible.
            adBox.removeAllViews()
            adBox.visibility = View.INVISIBLE

            // A new native ad is loaded only when leaving for a gallery or the camera, not when
            // the app is simply backgrounded, since onResume resets this flag to false.
            if (returnedFromActivity) {
                interstitialManager?.loadNativeAd(this@MainActivity, null)
            }
        }
    }

    fun finalize() {}

    companion object {
        const val DEFAULT_FLAG = 0
    }
}
