package com.velvolia.pro.fakelocation

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.anjlab.android.iab.v3.BillingProcessor
import com.c.a.a.a
import com.google.android.gms.ads.AdView
import com.velvolia.pro.fakelocation.views.activity.GpsActivity
import com.velvolia.pro.fakelocation.views.activity.MoreSettingsActivity
import com.velvolia.pro.fakelocation.views.activity.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private val product = "ltp.llc.pro.fake.location"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @After
    fun resetStore() = BillingProcessor.setPurchasedForTest(product, false)

    private fun startMap(): GpsActivity {
        val map = Robolectric.buildActivity(GpsActivity::class.java).setup().get()
        idle()
        return map
    }

    /** Opens the payment entry of the map's drawer. */
    private fun openPayment(map: GpsActivity): MoreSettingsActivity {
        map.findViewById<TextView>(R.id.paymentTextView).performClick()
        val intent = shadowOf(map).nextStartedActivity
        assertEquals(MoreSettingsActivity::class.java.name, intent.component!!.className)
        val payment = Robolectric.buildActivity(MoreSettingsActivity::class.java, intent).setup().get()
        idle()
        return payment
    }

    @Test
    fun unpaidStoreKeepsTheAdsOn() {
        val map = startMap()
        // The map's billing check stores the unpaid answer.
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app.getSharedPreferences(app.packageName + "_preferences", 0).contains("pref_bill_ads"))
        assertTrue(a.a("pref_bill_ads", false))
        assertEquals(View.VISIBLE, map.findViewById<AdView>(R.id.adView).visibility)

        // The payment screen tries to buy, the store refuses, and the screen closes.
        val payment = openPayment(map)
        assertEquals("Billing Error: 3", ShadowToast.getTextOfLatestToast())
        assertTrue(payment.isFinishing)
        assertTrue(a.a("pref_bill_ads", false))
    }

    @Test
    fun boughtProductTurnsTheAdsOff() {
        BillingProcessor.setPurchasedForTest(product, true)
        val first = startMap()
        assertFalse(a.a("pref_bill_ads", true))
        assertEquals(View.GONE, startMap().findViewById<AdView>(R.id.adView).visibility)

        // Already bought: the payment screen buys nothing and restarts the app from the splash.
        val payment = openPayment(first)
        assertEquals(SplashActivity::class.java.name, shadowOf(payment).nextStartedActivity.component!!.className)
        assertTrue(payment.isFinishing)
        assertNull(ShadowToast.getLatestToast())
    }
}
