/*
 * Checks the map screen's navigation drawer under Robolectric with location permissions granted:
 * each header item is clicked and the next started activity or dialog is inspected. The Play
 * Services fix item is tested against the installed version, the remote config map and the
 * indirect mocking preference. The ads test flips the billing purchase state, which tearDown
 * resets so that it does not carry over into other tests.
 */
package com.velvolia.pro.fakelocation

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.View
import android.widget.TextView
import com.anjlab.android.iab.v3.BillingProcessor
import com.pixplicity.easyprefs.library.Prefs
import com.velvolia.pro.fakelocation.views.activity.GamingSettingsActivity
import com.velvolia.pro.fakelocation.views.activity.GpsActivity
import com.velvolia.pro.fakelocation.views.activity.MoreSettingsActivity
import com.velvolia.pro.fakelocation.views.activity.RepairPlayServicesActivity
import com.velvolia.pro.fakelocation.views.activity.SettingsActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    private val app = RuntimeEnvironment.getApplication() as FakeLocationApplication
    private val pro = "ltp.llc.pro.fake.location"

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @After
    fun tearDown() {
        BillingProcessor.setPurchasedForTest(pro, false)
    }

    /**
     * Idling after setup lets posted main-thread work finish before any assertion.
     */
    private fun startMap(): GpsActivity =
        Robolectric.buildActivity(GpsActivity::class.java).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * The items are looked up by id in the navigation view's header, not in its menu.
     */
    private fun GpsActivity.item(id: Int): View = findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById(id)

    private fun GpsActivity.open(id: Int): Intent {
        item(id).performClick()
        // Each call takes one intent from the shadow's queue of started activities.
        return shadowOf(this).nextStartedActivity
    }

    private fun GpsActivity.openDrawer() = findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START, false)

    private fun installPlayServices(version: Int) {
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms"; versionCode = version })
    }

    @Test
    fun drawerItemsOpenTheirScreensAndLinks() {
        val map = startMap()
        map.openDrawer()
        assertEquals(SettingsActivity::class.java.name, map.open(R.id.settingsTextView).component!!.className)
        assertEquals(MoreSettingsActivity::class.java.name, map.open(R.id.paymentTextView).component!!.className)
        assertEquals(GamingSettingsActivity::class.java.name, map.open(R.id.gamingSettingsTextView).component!!.className)
        assertEquals("https://community.example/groups/fakelocation/", map.open(R.id.fbTextView).dataString)
        assertTrue(map.open(R.id.introVideoTextView).dataString!!.startsWith("https://www.youtube.com/results?"))
        // The share item starts a chooser, whose wrapped intent holds the send action and the
        // text.
        val share = map.open(R.id.shareTextView).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("http://play.google.com/store/apps/details?id=com.velvolia.pro.fakelocation", share.getStringExtra(Intent.EXTRA_TEXT))

        map.item(R.id.appOlderVersionsListTextView).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.apk_download_message), dialog.findViewById<TextView>(R.id.messageTextView).text.toString())
        // The dialog cannot be cancelled, so OK is the way out; it closes the dialog and then
        // opens the archive link.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.findViewById<View>(R.id.okButton).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("https://files.example/open?id=apk-archive", shadowOf(map).nextStartedActivity.dataString)
    }

    @Test
    fun fixPlayServicesOpensRepairScreenOnlyForCurrentPlayServices() {
        val map = startMap()
        val playServicesSettings = { intent: Intent ->
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
            assertEquals("package:com.google.android.gms", intent.dataString)
        }
        // With no Play Services package installed, the item opens the system's app details page.
        playServicesSettings(map.open(R.id.fixGooglePlayServicesIssueTextView))
        // Version 12687999 still gets the settings page while 12688000 gets the repair screen, so
        // the threshold lies between them.
        installPlayServices(12687999)
        playServicesSettings(map.open(R.id.fixGooglePlayServicesIssueTextView))
        installPlayServices(12688000)
        assertEquals(RepairPlayServicesActivity::class.java.name, map.open(R.id.fixGooglePlayServicesIssueTextView).component!!.className)
        // A config without the tutorial flag.
        FakeLocationApplication.configMap = hashMapOf()
        // With a config map lacking the flag, the settings page shows again, so the repair screen
        // also needs that flag.
        playServicesSettings(map.open(R.id.fixGooglePlayServicesIssueTextView))
        // Indirect mocking needs no repair.
        Prefs.putBoolean("pref_is_indirect_mocking", true)
        playServicesSettings(map.open(R.id.fixGooglePlayServicesIssueTextView))
    }

    @Test
    fun adsAndPaymentEntryShowUntilProIsBought() {
        val map = startMap()
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.adView).visibility)
        // Before the purchase, the application holds an interstitial ad.
        assertNotNull(app.interstitialAd)
        map.openDrawer()
        assertEquals(View.VISIBLE, map.item(R.id.paymentTextView).visibility)

        // The billing stand-in reports the purchase; the next drawer and screens drop the ads.
        BillingProcessor.setPurchasedForTest(pro, true)
        // A fresh screen is built because the purchase state is read when a screen sets up.
        val bought = startMap()
        bought.openDrawer()
        assertEquals(View.GONE, bought.item(R.id.paymentTextView).visibility)
        val next = startMap()
        assertEquals(View.GONE, next.findViewById<View>(R.id.adView).visibility)
        // After a purchased setup, the application no longer holds an interstitial.
        assertNull(app.interstitialAd)
    }
}
