/*
 * Provides a shared base activity that sets up consent, ads, analytics, message dialogs, a
 * scrolling thumbnail menu and gallery saving for its subclasses. Construction picks up the
 * process-wide ConsentManager. onCreate then measures the display, creates or reuses the
 * SaveCounter singleton and calls initAds, so userData, displayMetrics and the ad and analytics
 * fields are only ready after super.onCreate. populateThumbMenu reads displayMetrics and
 * selectedIndex to lay out and select 24 thumbnails. Dialogs are MessageDialogFragment instances
 * that report cancels back through onMessageDismissed, and saved media reaches callers through
 * handler posts or media-scan callbacks.
 */
package app.media

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import c.b.b.b.a.a_2
import c.b.b.b.a.l
import c.b.b.b.e.d.f
import com.google.firebase.analytics.FirebaseAnalytics
import com.pridatix.facewarp.R
import java.io.File
import java.util.Date

open class BaseActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Stays null until consent has been checked in initAds; showInterstitialAd returns false while
     * it is null.
     */
    @JvmField var interstitialManager: AdManager? = null
    /**
     * Non-null only when consent was checked and is not required; logEvent does nothing while it
     * is null.
     */
    @JvmField var analytics: FirebaseAnalytics? = null
    /**
     * The thumbnail view that populateThumbMenu marks as selected; setSelectedThumb can also set
     * it.
     */
    @JvmField var selectedThumb: View? = null
    /**
     * Index of the thumbnail to select, from 0 to 23; the default 0 selects the first one, and a
     * value outside that range selects none.
     */
    var selectedIndex = 0
    /**
     * lateinit: reading it before onCreate throws.
     */
    lateinit var userData: SaveCounter
    @JvmField val logTag: String = "BaseActivity"
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity.
     */
    @JvmField val handler = Handler()
    /**
     * Zero-filled until onCreate copies the default display's metrics into it.
     */
    @JvmField val displayMetrics = DisplayMetrics()
    @JvmField var consentManager: ConsentManager

    /**
     * The ConsentManager is created once and shared by every activity instance, so consent state
     * carries over from one activity to the next.
     */
    init {
        if (ConsentManager.instance == null) {
            ConsentManager.instance = ConsentManager()
        }
        consentManager = ConsentManager.instance!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // The first onCreate creates the singleton with the application context's private
        // "userdata" preferences, and later calls reuse it.
        if (SaveCounter.instance == null) {
            SaveCounter.instance = SaveCounter().apply {
                prefs = applicationContext.getSharedPreferences(
                    "userdata", Context.MODE_PRIVATE
                )
            }
        }
        userData = SaveCounter.instance!!
        // Runs on every onCreate, so an activity created after consent was checked sets up ads and
        // analytics right away.
        initAds()
    }

    /**
     * Looks up a Button and sends its clicks to this activity's onClick, which subclasses
     * override.
     */
    fun bindButton(id: Int): Button {
        val b = findViewById<Button>(id)
        b.setOnClickListener(this)
        return b
    }

    fun initAds() {
        // Without a consent check, neither ads nor analytics are set up; a later call sets them up
        // once consentChecked is true.
        if (!consentManager.consentChecked) return
        interstitialManager = AdManager.getInstance(this)
        // Analytics is created only when consent is not required.
        if (!consentManager.consentRequired) {
            analytics = FirebaseAnalytics.getInstance(applicationContext).also {
                if (it != null) {
                    // Enable analytics collection
                    val measurement = it.b
                    measurement.e.execute(f(measurement, true))
                }
            }
        }
    }

    @JvmField val clickListener: View.OnClickListener = MenuClickListener(this)
    /**
     * Subclasses override this to replace the listener that all thumbnail items share.
     */
    open val clickHandler: View.OnClickListener
        get() = clickListener


    /**
     * Posts follow-up work to handler instead of running it inside the callback; b and c clear
     * interstitialAd so that showInterstitialAd does not show the same ad again.
     */
    @JvmField val adCallback: l = object : l() {
        override fun a() {
            handler.post(CallbackNotifyTask(this@BaseActivity))
        }

        override fun b(error: a_2) {
            interstitialManager?.interstitialAd = null
            handler.post(ListenerNotifyTask(this@BaseActivity))
        }

        override fun c() {
            interstitialManager?.interstitialAd = null
        }
    }



    /**
     * Inflates one menu item for each drawable from thumb_00 to thumb_23 and picks a margin. When
     * the items cannot all fit along the shorter screen side, the menu scrolls and the spacing is
     * chosen so that a partly visible item shows at the edge; otherwise the items share the spare
     * room. The items are appended to thumb_menu, and in the scrolling case the selected item is
     * scrolled into view.
     */
    fun populateThumbMenu() {
        val menuView = findViewById<LinearLayout>(R.id.thumb_menu)
        val imgDimension = resources.getDimension(R.dimen.thumb_menu_img_dim)
        val itemDimension = resources.getDimension(R.dimen.thumb_menu_item_dim)
        val imgSizePx = Math.round(imgDimension)
        val itemSizePx = Math.round(itemDimension)
        val viewList = ArrayList<View>()
        for (i in 0..23) {
            val drawableName = "thumb_%02d".format(i)
            val resId = resources.getIdentifier(
                drawableName, "drawable", packageName
            )
            val bitmap = BitmapFactory.decodeResource(resources, resId)
            val imgDrawable = BitmapDrawable(resources, bitmap)
            val view = layoutInflater.inflate(
                R.layout.thumb_menu_item, menuView, false
            )
            val thumbImg = view.findViewById<ImageView>(R.id.image)
            thumbImg.setImageDrawable(imgDrawable)
            viewList.add(view)
        }
        val viewCount = viewList.size
        // The shorter screen side is used, so the result does not depend on orientation.
        val minSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels)
        var intSpacing: Int
        var centered: Boolean
        run {
            val borderWidth = 4 // 2 + 2

            // Example: with minSize 1080 and itemSizePx 120, 1076 <= 124 * 24 = 2976, so the
            // scrolling branch is taken.
            if (minSize - borderWidth <= (itemSizePx + borderWidth) * viewCount) {
                // Not enough space to fit all items:
                // pick a spacing that leaves the last visible item partially visible
                intSpacing = 2
                var fraction = 0f
                // Spacing grows from 3 until the number of item strides that fit has a fractional
                // part between 0.4 and 0.6, or until it passes half the item size. Example with
                // 1080 and 120: spacing 3 gives 1074 / 126 = 8.52, a fraction of 0.52, so spacing
                // stays 3.
                do {
                    intSpacing++
                    if (intSpacing > itemSizePx / 2) break
                    val doubleSpacing = intSpacing * 2
                    val fitCount = (minSize - doubleSpacing).toFloat() / (doubleSpacing + itemSizePx)
                    fraction = fitCount - fitCount.toInt()
                } while (!(fraction > 0.4f && fraction < 0.6))
                centered = false
            } else {
                // Center align the items: check how much spacing is needed
                // to fill minSize
                val distance = minSize - borderWidth - (itemSizePx + borderWidth) * viewCount
                // Example: with minSize 1080 and itemSizePx 30, distance = 1076 - 34 * 24 = 260
                // and 260 / 48 = 5, which is then halved to 2; spacing never drops below 2.
                intSpacing = distance / (2 * viewCount)
                intSpacing = Math.max(intSpacing / 2, 2)
                centered = true
            }
        }
        for (i in 0 until viewCount) {
            val view = viewList[i]
            val layoutParams = view.layoutParams as LinearLayout.LayoutParams
            layoutParams.rightMargin = intSpacing
            layoutParams.leftMargin = intSpacing
            // Outer margins are zero when centered and double the spacing when scrolling, which
            // gives the first and last items extra room at the ends of the scroll.
            if (i == 0) {
                layoutParams.leftMargin = if (centered) 0 else intSpacing * 2
            } else if (i == viewCount - 1) {
                layoutParams.rightMargin = if (centered) 0 else intSpacing * 2
            }
            view.layoutParams = layoutParams
            view.setOnClickListener(clickHandler)
            // Each item carries its index as its tag and shares clickHandler.
            view.tag = i
            if (i == selectedIndex) selectedThumb = view
            view.isSelected = i == selectedIndex
            menuView.addView(view)
        }
        // A centered menu needs no scrolling because every item already fits.
        if (selectedThumb != null && !centered) {
            // Scroll to selected menu item
            val menuScroll = findViewById<HorizontalScrollView>(R.id.thumb_menu_scroll)
            val viewTreeObserver: ViewTreeObserver? = menuScroll.viewTreeObserver
            // The scroll is deferred to the next global layout, so it happens after the new items
            // are laid out.
            if (viewTreeObserver != null && viewTreeObserver.isAlive) {
                // Compute scroll position to ensure the selected item will be
                // centered, if possible.
                val posToScroll = intSpacing * 2 + itemSizePx
                val maxX = posToScroll * selectedIndex
                // Scrolls only when the selected item would start beyond the first screen.
                // Example: with spacing 3, item size 120 and index 10, maxX = 126 * 10 = 1260 >=
                // 1080 - 123 = 957, so scrollPos = 1260 - 540 + 6 + 60 = 786. With index 5, maxX =
                // 630 and no scroll is requested.
                if (maxX >= minSize - itemSizePx - intSpacing) {
                    val scrollPos = maxX - minSize / 2 + intSpacing * 2 + itemSizePx / 2
                    viewTreeObserver.addOnGlobalLayoutListener(
                        ScrollToPositionListener(menuScroll, scrollPos, this)
                    )
                }
            }
        }
    }

    fun showMessage(resId: Int) {
        // The empty tag is still non-null, so onCancel can pass it to onMessageDismissed.
        val dialog = MessageDialogFragment.newInstance(getString(resId))
        dialog.show(supportFragmentManager, "")
    }

    fun showMessageWithTag(tag: String, resId: Int) {
        val dialog = MessageDialogFragment.newInstance(getString(resId))
        dialog.show(supportFragmentManager, tag)
    }

    fun showTextWithTag(tag: String, text: String) {
        val dialog = MessageDialogFragment.newInstance(text)
        dialog.show(supportFragmentManager, tag)
    }

    /**
     * Hook that MessageDialogFragment.onCancel calls with the dialog's tag; it does nothing unless
     * overridden.
     */
    open fun onMessageDismissed(tag: String) {}

    /**
     * Reads KEY_MESSAGE and KEY_FLAGS from arguments with !!, so it must be created through newInstance.
     */
    class MessageDialogFragment : DialogFragment() {
        /**
         * Reports a cancel to the activity through onMessageDismissed with tag, which must not be
         * null here.
         */
        override fun onCancel(dialog: DialogInterface) {
            // The cast throws if the fragment is hosted by an activity that is not a BaseActivity.
            val activity = activity as BaseActivity
            val tag = tag!!
            activity.onMessageDismissed(tag)
        }

        public override fun onStart() {
            super.onStart()
            // The casts below rely on onCreateDialog returning an AlertDialog; all three button
            // slots get the same color, whichever buttons were added.
            val context = context!!
            val buttonColor = context.getColor(R.color.alert_button)
            (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                buttonColor
            )
            (dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                buttonColor
            )
            (dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(
                buttonColor
            )
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val activity = activity as BaseActivity
            val builder = AlertDialog.Builder(activity)
            val message = arguments!!.getString(KEY_MESSAGE)
            builder.setMessage(message).setPositiveButton(
                R.string.dismiss, DialogOkListener(activity, this)
            )
            // FLAG_SETTINGS_ACTION is a bit in flags; when it is set, a neutral Settings button
            // appears next to Dismiss.
            if ((arguments!!.getInt(KEY_FLAGS) and FLAG_SETTINGS_ACTION) != 0) {
                builder.setNeutralButton(
                    R.string.settings, SettingsClickListener(activity, this)
                )
            }
            return builder.create()
        }

        companion object {
            private const val KEY_MESSAGE = "message"
            private const val KEY_FLAGS = "flags"
            const val FLAG_SETTINGS_ACTION = 1
            /**
             * The arguments are stored in a Bundle so they survive recreation of the fragment;
             * flags defaults to 0, which gives a message with only a Dismiss button.
             */
            fun newInstance(message: String, flags: Int = 0): MessageDialogFragment {
                val fragment = MessageDialogFragment()
                val args = Bundle()
                args.putString(KEY_MESSAGE, message)
                args.putInt(KEY_FLAGS, flags)
                fragment.arguments = args
                return fragment
            }
        }
    }

    /**
     * Scrolls once to a fixed x position on the first global layout after registration, then
     * unregisters itself so later layouts do not reset the scroll. A failure to unregister is
     * logged under the activity's logTag.
     */
    class ScrollToPositionListener(
        private val scrollView: HorizontalScrollView,
        private val scrollPosition: Int,
        private val activity: BaseActivity
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            scrollView.scrollTo(scrollPosition, 0)
            val viewTreeObserver: ViewTreeObserver? = scrollView.viewTreeObserver
            if (viewTreeObserver != null && viewTreeObserver.isAlive) {
                try {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                } catch (exc: Exception) {
                    Log.e(activity.logTag, "removeOnGlobalLayoutListener", exc)
                }
            }
        }
    }

    /**
     * Same as showMessageWithTag, but the dialog also offers the Settings button.
     */
    fun showMessageDialog(tag: String, resId: Int) {
        MessageDialogFragment.newInstance(
            getString(resId), MessageDialogFragment.FLAG_SETTINGS_ACTION
        ).show(supportFragmentManager, tag)
    }

    fun setSelectedThumb(selectedThumb: View?) {
        this.selectedThumb = selectedThumb
    }

    /**
     * Stores the video under a timestamp name. On Q and later, the uri from MediaUtils.insertMedia is posted to
     * callback through handler. On older versions, the file goes to the Movies album and callback
     * comes from the media scan.
     */
    fun saveVideoToGallery(privatePath: String, callback: (Uri) -> Unit) {
        val activity = this
        // The file name is the formatted current time plus .mp4.
        val timestamp = TimestampFormat.fileNameFormat.format(Date())
        val fname = "$timestamp.mp4"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // media type 1: video
            val uri = MediaUtils.insertMedia(
                activity, 1, privatePath, fname
            )
            // Deleting here relies on MediaUtils.insertMedia having finished with privatePath.
            File(privatePath).delete()
            // The callback is posted to handler rather than called directly.
            handler.post(UriCallbackTask(callback, uri))
        } else {
            // Before Q, the private file is copied into the Movies album and then deleted;
            // UriScanListener receives the scan result and passes it on to callback.
            val fpath = MediaUtils.getAlbumPath(activity, Environment.DIRECTORY_MOVIES, R.string.album_movies, fname, true)
            MediaUtils.copyFile(privatePath, fpath)
            File(privatePath).delete()
            MediaScannerConnection.scanFile(
                activity, arrayOf(fpath), null,
                UriScanListener(activity, callback)
            )
        }
    }

    /**
     * Returns true only when an ad was shown. With no manager it returns false. With no ad and a
     * failed load, it starts a reload and returns false; with no ad and no failed load, it
     * requests nothing. An ad loaded an hour or more ago triggers a reload and false. Otherwise
     * the ad is shown only if adManager.isStale() is true, and lastShownTime is recorded.
     */
    open fun showInterstitialAd(): Boolean {
        val adManager = interstitialManager ?: return false

        val interstitial = adManager.interstitialAd

        if (interstitial == null && adManager.loadFailed) {
            // After a failed load, load again
            adManager.loadInterstitial(this, null)
        } else {
            if (interstitial != null) {
                val currentTime = System.currentTimeMillis()
                // 3,600,000 ms is one hour; an ad loaded 59 minutes ago (3,540,000 ms) is still
                // used.
                if (currentTime - adManager.loadTime >= 3600_000) {
                    // Interstitial is stale, load again
                    adManager.loadInterstitial(this, null)
                    return false
                }
            }
            if (interstitial != null && adManager.isStale()) {
                interstitial.a(adCallback)
                interstitial.b(this)
                adManager.lastShownTime = System.currentTimeMillis()
                return true
            }
        }
        return false
    }

    fun logButtonClick(value: String) {
        logEvent("button", value)
    }

    fun logError(value: String) {
        logEvent("error", value)
    }

    /**
     * Every event carries its value under the key "data"; nothing is logged while analytics is
     * null.
     */
    fun logEvent(name: String, value: String) {
        val bundle = Bundle()
        bundle.putString("data", value)
        // Logs the event "wom_<name>" through the measurement client
        analytics?.let { it.b.f(null, "wom_$name", bundle, false, true, null) }
    }

    /**
     * Default for buttons bound with bindButton; subclasses override it to handle their own
     * buttons.
     */
    override fun onClick(view: View?) {
        Log.w(logTag, "onClick: not handled")
    }
}
