/*
 * Base activity that sets up the toolbar, side navigation drawer, banner ad and shared
 * interstitial ad for the screens that extend it. onCreate inflates the subclass layout, wires the
 * drawer toggle and the header entries to the nested click listeners, then calls initViews last so
 * subclasses can use the views found here. The interstitial ad lives on the
 * FakeLocationApplication object, so all subclasses share one instance through the interstitialAd
 * property. The stored flag read through a.a("pref_bill_ads", true) decides whether the banner,
 * the interstitial and the payment entry appear.
 */
package com.velvolia.pro.fakelocation.views.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import com.c.a.a.a
import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.pixplicity.easyprefs.library.Prefs
import com.velvolia.pro.fakelocation.FakeLocationApplication
import com.velvolia.pro.fakelocation.R
import com.velvolia.pro.fakelocation.networking.APIs
import com.velvolia.pro.fakelocation.util.AppUtils
import com.velvolia.pro.fakelocation.util.DialogFactory
import com.velvolia.pro.fakelocation.util.ForegroundTracker

import io.reactivex.internal.operators.flowable.FlowableInternalHelper

@SuppressLint("Registered")
abstract class BaseDrawerActivity : AppCompatActivity() {

    private val apiService = FlowableInternalHelper().b(APIs::class.java)

    // Views
    private var toolbar: Toolbar? = null
    private var drawerLayout: DrawerLayout? = null
    private var navigationView: NavigationView? = null

    private var drawerToggle: ActionBarDrawerToggle? = null

    var backButton: ImageButton? = null
        private set
    var titleTextView: TextView? = null
        private set
    private var paymentTextView: TextView? = null

    /**
     * Subclasses return their layout resource; returning 0 skips all view setup, including the
     * call to initViews.
     */
    abstract val layoutId: Int

    /**
     * Runs at the end of onCreate, after toolbar, drawer, header listeners, backButton and
     * titleTextView have been looked up, and only when layoutId is non-zero.
     */
    abstract fun initViews()

    fun getToolbarTitle(): TextView? = titleTextView

    /**
     * Open so subclasses can replace the lookup, for example with a cached one; the base version
     * just delegates to findViewById.
     */
    open fun findViewCached(id: Int): View? = findViewById(id)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MobileAds.initialize(this@BaseDrawerActivity, "ca-app-pub-0000000000000000~0000000000")

        if (layoutId != 0) {
            setContentView(layoutId)

            // The banner is optional: layouts without R.id.adView get no ad handling at all.
            val adView = findViewById<AdView>(R.id.adView)

            if (adView != null) {
                // When a.a returns true the banner is shown and loaded; otherwise it is hidden
                // with GONE so it takes no space.
                if (a.a("pref_bill_ads", true)) {
                    adView.visibility = View.VISIBLE
                    val adRequest = AdRequest.Builder().build()
                    adView.loadAd(adRequest)
                } else {
                    adView.visibility = View.GONE
                }
            }

            toolbar = findViewById<Toolbar>(R.id.toolbar)
            drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
            navigationView = findViewById<NavigationView>(R.id.navigationView)


            // init toolbar
            if (toolbar != null) {
                setSupportActionBar(toolbar)
                val actionBar = supportActionBar
                // The built-in title is hidden because the screen title goes in titleTextView,
                // looked up below.
                actionBar?.setDisplayShowTitleEnabled(false)

                // show animated menu button (hamburger)
                if (drawerLayout != null) {
                    // The toggle is built only when both a toolbar and a drawer exist, so
                    // drawerToggle stays null on screens without a drawer and the lifecycle
                    // forwards below do nothing.
                    drawerToggle = MainDrawerToggle(this@BaseDrawerActivity,
                            this@BaseDrawerActivity,
                            drawerLayout!!,
                            toolbar!!,
                            R.string.drawer_open,
                            R.string.drawer_close)

                    drawerLayout!!.addDrawerListener(drawerToggle!!)
                }

                if (navigationView != null && drawerLayout != null) {
                    // The header views are held in non-nullable locals, so a header must contain
                    // every one of these ids or onCreate throws. Only paymentTextView may be absent.
                    if (navigationView!!.getHeaderView(0) != null) {
                        val headerLayout = navigationView!!.getHeaderView(0)
                        val settingsTextView: TextView = headerLayout.findViewById(R.id.settingsTextView)
                        settingsTextView.setOnClickListener(SettingsClickListener(this@BaseDrawerActivity))

                        // Found with a nullable type, so headers without this entry still work;
                        // the drawer toggle changes its visibility each time the drawer opens.
                        paymentTextView = headerLayout.findViewById<TextView>(R.id.paymentTextView)
                        paymentTextView?.setOnClickListener(MoreSettingsClickListener(this@BaseDrawerActivity))

                        val appOlderVersionsListTextView: TextView = headerLayout.findViewById(R.id.appOlderVersionsListTextView)
                        appOlderVersionsListTextView.setOnClickListener(ApkDownloadClickListener(this@BaseDrawerActivity))

                        val fbTextView: TextView = headerLayout.findViewById(R.id.fbTextView)
                        fbTextView.setOnClickListener(FacebookClickListener(this@BaseDrawerActivity))

                        val introVideoTextView: TextView = headerLayout.findViewById(R.id.introVideoTextView)
                        introVideoTextView.setOnClickListener(IntroVideoClickListener(this@BaseDrawerActivity))

                        val shareTextView: TextView = headerLayout.findViewById(R.id.shareTextView)
                        shareTextView.setOnClickListener(ShareClickListener(this@BaseDrawerActivity))

                        val gamingSettingsTextView: TextView = headerLayout.findViewById(R.id.gamingSettingsTextView)
                        gamingSettingsTextView.setOnClickListener(GamingSettingsClickListener(this@BaseDrawerActivity))

                        val fixGooglePlayServicesIssueTextView: TextView = headerLayout.findViewById(R.id.fixGooglePlayServicesIssueTextView)
                        fixGooglePlayServicesIssueTextView.setOnClickListener(FixPlayServicesClickListener(this@BaseDrawerActivity))
                    }
                }

                // backButton and titleTextView are looked up only inside the toolbar branch, so
                // they stay null on layouts without R.id.toolbar.
                backButton = findViewById<ImageButton>(R.id.backImageView)
                backButton?.setOnClickListener {
                    finish()
                }

                titleTextView = findViewById<TextView>(R.id.titleTextView)
            }

            initViews()
        }
    }

    /**
     * Forwarded so the drawer toggle can update its icon after a rotation or other configuration
     * change.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        drawerToggle?.onConfigurationChanged(newConfig)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Called after restoration so the hamburger icon matches whether the drawer was left open
        // or closed.
        drawerToggle?.syncState()
    }

    /**
     * With isShow false, or with no ad loaded yet, a fresh ad is created and loaded; only a later
     * call with isShow true and a loaded ad shows it. For example, showInterstitialAd(false) in
     * one screen preloads, and showInterstitialAd(true) afterwards shows that ad.
     */
    fun showInterstitialAd(isShow: Boolean) {
        try {
            val isMonetized = a.a("pref_bill_ads", true)

            // Clearing the shared ad means no loaded ad is kept on the application while the flag
            // is off.
            if (!isMonetized) {
                interstitialAd = null
                return
            }

            try {
                // A call with isShow false replaces even an already loaded ad, so the earlier load
                // is discarded.
                if (interstitialAd == null || !interstitialAd!!.isLoaded || !isShow) {
                    interstitialAd = InterstitialAd(this@BaseDrawerActivity)
                    // The unit id comes from FakeLocationApplication.interstitialAdUnitId when
                    // that is non-null and non-empty, and falls back to the R.string.interstitial
                    // resource otherwise.
                    interstitialAd?.adUnitId = if (FakeLocationApplication.interstitialAdUnitId.isNullOrEmpty())
                        getString(R.string.interstitial)
                    else
                        FakeLocationApplication.interstitialAdUnitId
                    val adRequest = AdRequest.Builder()
                        .build()
                    interstitialAd?.loadAd(adRequest)
                    // The listener reloads the ad after it is closed, so the next show call
                    // usually finds a loaded ad.
                    interstitialAd?.adListener = InterstitialAdListener(this@BaseDrawerActivity)
                } else {
                    // show ad only on activity visible
                    try {
                        var isForeground: Boolean? = null

                        val appContext = applicationContext
                        if (ForegroundTracker.getInstance() == null) {
                            if (appContext.applicationContext is Application) {
                                ForegroundTracker.getOrCreate(appContext.applicationContext as Application)
                            }
                            throw IllegalStateException("Foreground is not initialised and cannot obtain the Application object")
                        }
                        isForeground = ForegroundTracker.getInstance()?.isForeground()

                        // A null foreground result counts as visible, so the ad is shown whenever
                        // the tracker gives no answer.
                        if (interstitialAd != null && interstitialAd!!.isLoaded && (isForeground == null || isForeground)) {
                            interstitialAd?.show()
                        }
                    } catch (e: Exception) {
                        // Failures in the foreground check are logged, and no ad is shown for that
                        // call.
                        Crashlytics.logException(e)
                    }

                }
            } catch (ex: Exception) {
                Crashlytics.logException(ex)
            }

        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

    }

    /**
     * Stored on the application object rather than the activity, so the ad survives activity
     * recreation and is shared by every subclass; the setter stays private to this class.
     */
    var interstitialAd: InterstitialAd?
        get() {
            val app = application as FakeLocationApplication
            return app.interstitialAd
        }
        private set(interstitialAd) {
            val app = application as FakeLocationApplication
            app.interstitialAd = interstitialAd
        }

    class InterstitialAdListener(private val activity: BaseDrawerActivity) : AdListener() {
        override fun onAdClosed() {
            super.onAdClosed()
            // Reuses the same InterstitialAd object, so the shared reference stays valid after the
            // ad is closed.
            activity.interstitialAd?.loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * The superclass receives the fixed R.string.drawer_open and R.string.drawer_close resources,
     * and the two description parameters are not passed on; act and activity are the same object
     * in onCreate.
     */
    class MainDrawerToggle(private val activity: BaseDrawerActivity,
                           act: Activity,
                           layout: DrawerLayout,
                           toolbar: Toolbar,
                           openDescriptionRes: Int,
                           closeDescriptionRes: Int)
        : ActionBarDrawerToggle(act,
            layout,
            toolbar,
            R.string.drawer_open,
            R.string.drawer_close) {

        override fun onDrawerOpened(drawerView: View) {
            super.onDrawerOpened(drawerView)

            // The running package name is compared with the two R.string.appRealPackageName
            // resources joined end to end. On a match the payment entry follows the a.a flag
            // (VISIBLE when true, GONE when false). Otherwise the entry is hidden and
            // a.b("pref_bill_ads", true) is called, on every drawer opening.
            if (activity.packageName == activity.resources.getString(R.string.appRealPackageName) + activity.resources.getString(R.string.appRealPackageName2)) {
                if (activity.paymentTextView != null) {
                    activity.paymentTextView?.visibility = View.VISIBLE
                }

                val isMonetized = a.a("pref_bill_ads", true)
                if (isMonetized) {
                    if (activity.paymentTextView != null) {
                        activity.paymentTextView?.visibility = View.VISIBLE
                    }
                } else {
                    if (activity.paymentTextView != null) {
                        activity.paymentTextView?.visibility = View.GONE
                    }
                }
            } else {
                if (activity.paymentTextView != null) {
                    activity.paymentTextView?.visibility = View.GONE
                }

                a.b("pref_bill_ads", true)
            }
        }
    }

    /**
     * Each header listener closes the drawer before it starts its screen, so the drawer is not
     * left open when the user comes back.
     */
    class SettingsClickListener(private val activity: BaseDrawerActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            closeDrawer(activity)
            activity.startActivity(Intent(activity, SettingsActivity::class.java))
        }
    }

    class MoreSettingsClickListener(private val activity: BaseDrawerActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            closeDrawer(activity)
            activity.startActivity(Intent(activity, MoreSettingsActivity::class.java))
        }
    }

    class ApkDownloadClickListener(private val activity: BaseDrawerActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            closeDrawer(activity)

            try {
                // The dialog cannot be cancelled by touching outside or pressing back, so the OK
                // button is the only way out. If showOkDialog returns null, nothing is opened.
                val dialog = DialogFactory.showOkDialog(R.string.warning, R.string.apk_download_message, activity)
                val okButton = dialog?.findViewById<Button>(R.id.okButton)
                dialog?.setCanceledOnTouchOutside(false)
                dialog?.setCancelable(false)

                okButton?.setOnClickListener {
                    dialog?.dismiss()

                    // Starting the browser can throw when no app handles the intent, so the
                    // failure is only logged.
                    try {
                        val browserIntent = Intent("android.intent.action.VIEW", Uri.parse("https://files.example/open?id=apk-archive"))
                        activity.startActivity(browserIntent)
                    } catch (e: Exception) {
                        Crashlytics.logException(e)
                    }
                }
            } catch (e: Exception) {
                // Only the message is logged here, not the exception itself, unlike the inner
                // handler.
                Crashlytics.log(e.localizedMessage)
            }
        }
    }

    class FacebookClickListener(private val activity: BaseDrawerActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            closeDrawer(activity)
            try {
                // Opening the group page needs an app that can handle VIEW intents; a missing
                // handler is caught and its message logged.
                val browserIntent = Intent("android.intent.action.VIEW", Uri.parse("https://community.example/groups/fakelocation/"))
                activity.startActivity(browserIntent)
            } catch (e: Exception) {
                Crashlytics.log(e.localizedMessage)
            }
        }
    }

    class IntroVideoClickListener(private val activity: BaseDrawerActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            closeDrawer(activity)
            try {
                // The link is a search results page whose query is a URL-encoded store address.
                val browserIntent = Intent("android.intent.action.VIEW",
                        Uri.parse("https://www.youtube.com/results?search_query=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dcom.ltp.pro.fakelocation"))

                activity.startActivity(browserIntent)
            } catch (e: Exception) {
                Crashlytics.log(e.localizedMessage)
            }
        }
    }

    class ShareClickListener(private val activity: BaseDrawerActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            closeDrawer(activity)
            // AppUtils.shareApp receives this activity as its context, after the drawer has been
            // closed.
            AppUtils.shareApp(activity)
        }
    }

    class GamingSettingsClickListener(private val activity: BaseDrawerActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            closeDrawer(activity)
            activity.startActivity(Intent(activity, GamingSettingsActivity::class.java))
        }
    }

    /**
     * This listener does not close the drawer before it acts, unlike the other header listeners.
     */
    class FixPlayServicesClickListener(private val activity: BaseDrawerActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            // Either system flag marks the app as a system app. For example, an app that was
            // preinstalled and then updated has FLAG_UPDATED_SYSTEM_APP set, so the result is
            // true.
            val isSystemApp = activity.applicationInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0

            // The repair screen opens only when configMap is non-null, isShowTutorial is true, the
            // app is not a system app by its flags, both preferences are false and Play services
            // are reported up to date. In every other case, including a null configMap, the Play
            // services settings open instead.
            FakeLocationApplication.configMap?.let {
                if ((it["isShowTutorial"] as? Boolean == true) && !isSystemApp) {
                    if (!Prefs.getBoolean("pref_is_indirect_mocking", false)) {
                        if (!Prefs.getBoolean("is_system_app", false)) {
                            if (AppUtils.isGooglePlayServicesUpToDate(activity)) {
                                activity.startActivity(Intent(activity, RepairPlayServicesActivity::class.java))
                                return
                            }
                        }
                    }
                }
            }

            AppUtils.openPlayServicesSettings(activity)
        }
    }

    companion object {
        /**
         * Gives outside code read access to the private payment entry; the result is null before
         * onCreate runs or when the header has no such view.
         */
        fun getPaymentTextView(activity: BaseDrawerActivity): TextView? {
            return activity.paymentTextView
        }

        /**
         * Safe to call on screens without a drawer; it closes every open drawer in the layout and
         * is what the nested listeners use to reach the private drawerLayout.
         */
        fun closeDrawer(activity: BaseDrawerActivity) {
            if (activity.drawerLayout != null) {
                activity.drawerLayout!!.closeDrawers()
            }
        }
    }
}
