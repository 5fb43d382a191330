/*
 * Screen with an empty initViews that exists to run one in-app purchase. onCreate builds a
 * BillingProcessor from the license key string and a listener, or closes the screen at once when
 * the billing service is unavailable. The listener callbacks then drive everything: the ready
 * callback starts a purchase or returns to the splash screen, a purchase clears the ads
 * preference, and an error shows a toast and closes. onActivityResult passes purchase-flow results
 * to the processor.
 */
package com.velvolia.pro.fakelocation.views.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.anjlab.android.iab.v3.BillingProcessor
import com.velvolia.pro.fakelocation.R
import com.pixplicity.easyprefs.library.Prefs

class MoreSettingsActivity : BaseDrawerActivity() {

    private var billingProcessor: BillingProcessor? = null
    private var billingReady = false

    internal class BillingListener(private val activity: MoreSettingsActivity) : BillingProcessor.IBillingHandler {

        // Purchase done: turn the ads preference off and restart from the splash screen
        override fun a(productId: String) {
            Prefs.putBoolean("pref_bill_ads", false)
            activity.startActivity(Intent(activity, SplashActivity::class.java))
            activity.finish()
        }

        /**
         * Any error code is shown in a long toast. The screen then closes and pref_bill_ads is
         * left unchanged.
         */
        override fun a(errorCode: Int) {
            showMessage(activity, "Billing Error: " + errorCode.toString())
            activity.finish()
        }

        override fun a() {
            activity.billingReady = true
            // pref_bill_ads defaults to true, so a user who has never bought starts the purchase.
            // Otherwise the user is sent back to the splash screen.
            if (Prefs.getBoolean("pref_bill_ads", true)) {
                // If the processor field is not yet assigned, the callback returns without buying
                // and the screen stays open.
                val bP = activity.billingProcessor ?: return
                bP.purchase(activity, "ltp.llc.pro.fake.location")
            } else {
                activity.startActivity(Intent(activity, SplashActivity::class.java))
                activity.finish()
            }
        }
    }

    override fun initViews() {}

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val context = this
        if (BillingProcessor.isIabServiceAvailable(context)) {
            billingProcessor = BillingProcessor(context, resources.getString(R.string.licenseKey), BillingListener(this))
        } else {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (billingProcessor != null) {
            // handleActivityResult reports whether it consumed the result, and only results it did
            // not consume reach the superclass.
            if (!billingProcessor!!.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override val layoutId: Int get() = R.layout.activity_more_settings

    companion object {

        fun showMessage(activity: MoreSettingsActivity, message: String) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }
}
