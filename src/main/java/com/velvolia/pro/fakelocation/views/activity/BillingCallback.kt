package com.velvolia.pro.fakelocation.views.activity

import android.content.Intent
import com.anjlab.android.iab.v3.BillingProcessor

/**
 * Handles the billing processor events of [MainActivity].
 */

class BillingCallback(private val activity: MainActivity) : BillingProcessor.IBillingHandler {

    /**
     * The flag is written before the restart, then this screen finishes so only the SplashActivity
     * flow remains.
     */
    override fun a(productId: String) {
        //Purchase done: disable ads and restart from the splash screen.
        com.c.a.a.a.b("pref_bill_ads", false)
        activity.startActivity(Intent(activity, SplashActivity::class.java))
        activity.finish()
    }

    override fun a(errorCode: Int) {

    }

    override fun a() {
        //Billing is ready: check the purchase status.
        activity.permissionGranted = true
        // The purchase check runs from here, so the stored flag is only refreshed through this
        // callback.
        activity.checkPurchaseStatus()

    }


}
