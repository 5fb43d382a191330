/*
 * Sets up in-app billing when the service is available, then in initViews asks for location
 * permissions, shows an interstitial ad, wires the settings button and starts a one-shot Firebase
 * read of "appVersionController". The permission result goes to PermissionResultHandler and the
 * version data to VersionCheckListener. BillingCallback sets permissionGranted and calls
 * checkPurchaseStatus when billing reports ready, and the purchase outcome is written through
 * com.c.a.a.a.b under "pref_bill_ads". Leaving the screen takes two back presses within the exit
 * interval.
 */
package com.velvolia.pro.fakelocation.views.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import com.anjlab.android.iab.v3.BillingProcessor
import com.crashlytics.android.Crashlytics
import com.google.firebase.database.FirebaseDatabase
import com.velvolia.pro.fakelocation.R
import com.velvolia.pro.fakelocation.util.DialogFactory

/**
 * Read [BaseDrawerActivity]
 */
open class MainActivity : BaseDrawerActivity() {

    /**
     * Starting at 0 means the first back press always falls outside the window and only shows the
     * toast.
     */
    private var lastBackPressTime: Long = 0
    /**
     * Set to true by BillingCallback when billing reports ready, just before it calls
     * checkPurchaseStatus.
     */
    internal var permissionGranted: Boolean = false
    /**
     * Stays null when the billing service is unavailable, so every use goes through a safe call or
     * a null check.
     */
    private var billingProcessor: BillingProcessor? = null
    /**
     * Length of the double back press window, in milliseconds.
     */
    private val exitIntervalMs = 2000

    override val layoutId: Int get() {
        return 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Init billing processor and set transaction handler.
        if (BillingProcessor.isIabServiceAvailable(this)) {
            // The callback gets this activity so it can write purchase state, call
            // checkPurchaseStatus and restart the app from SplashActivity.
            billingProcessor = BillingProcessor(this, resources.getString(R.string.licenseKey),
                    BillingCallback(this))
        }
    }

    /**
     * The permission result arrives asynchronously through the subscription, so the ad, the
     * settings button, the title and the version check are set up before it is known.
     */
    override fun initViews() {
        //Require permission
        com.runtime.permissions.PermissionRequester(this).request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe(PermissionResultHandler(this))

        //Show ad.
        showInterstitialAd(true)

        //Handle settings button click.
        findViewById<ImageButton>(R.id.settingsImageView)?.setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
        }

        getToolbarTitle()?.setText(R.string.app_name)

        //Checks if the current app version is allowed or not.
        FirebaseDatabase.getInstance()
                .getReference("appVersionController")
                .addListenerForSingleValueEvent(VersionCheckListener(this))

        com.b.a.a.b(this)
    }

    override fun onDestroy() {
        // Releases the billing processor before super.onDestroy; it is skipped when no processor
        // was created.
        billingProcessor?.release()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Example: a press at 10,000 ms records the time and shows the toast; a second press at
        // 11,500 finishes, since 10,000 + 2000 > 11,500, while one at 12,500 shows the toast again
        // and resets the time.
        if (lastBackPressTime + exitIntervalMs > System.currentTimeMillis()) {
            finish()
        } else {
            lastBackPressTime = System.currentTimeMillis()
            Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Checks if the user bought Pro version from playstore.
     */
    fun checkPurchaseStatus() {
        // Only a true from all three calls in turn writes false; a null processor (the safe calls
        // yield null, which is not true), any false, or an exception writes true.
        try {
            val initialized = billingProcessor?.e()
            if (initialized == true) {
                val connected = billingProcessor?.d()
                if (connected == true) {
                    // The product id is passed as a literal string.
                    val isPurchased = billingProcessor?.b("ltp.llc.pro.fake.location")
                    if (isPurchased == true) {
                        //Pro version is purchased successfully.
                        com.c.a.a.a.b("pref_bill_ads", false)
                    } else {
                        //Pro version is not purchased.
                        com.c.a.a.a.b("pref_bill_ads", true)
                    }
                } else {
                    //No purchases by default.
                    com.c.a.a.a.b("pref_bill_ads", true)
                }
            } else {
                //No purchases by default.
                com.c.a.a.a.b("pref_bill_ads", true)
            }
        } catch (e: Exception) {
            //No purchases by default.
            com.c.a.a.a.b("pref_bill_ads", true)
            // The default value is written before the exception is sent to Crashlytics.
            Crashlytics.logException(e)
        }

    }

    /**
     * Results reach super only when a billing processor exists and it does not handle them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (billingProcessor != null) {
            // handleActivityResult returns whether billing consumed this request.
            if (!billingProcessor?.handleActivityResult(requestCode, resultCode, data)!!) {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Checks overlay permission, i.e. draw over other apps, required for Android 6 and above.
     */
    @SuppressLint("InlinedApi")
    fun checkOverlayPermission() {
        // Settings.canDrawOverlays exists only from API 23, so on older devices no check or dialog
        // happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                val dialog = DialogFactory.showMessageDialog(R.string.draw_over_other_apps_title, R.string.draw_over_other_apps_message,
                        this)
                // showMessageDialog may return null; then nothing is shown and no listener is set.
                if (dialog != null) {
                    val okButton = dialog.findViewById<Button>(R.id.okButton)
                    if (okButton != null) {
                        // The listener dismisses the dialog and opens this app's overlay
                        // permission settings for a result.
                        okButton.setOnClickListener(OverlayPermissionClickListener(this, dialog))
                    }
                }
            }
        }
    }

}
