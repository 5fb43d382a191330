/*
 * Covers the launch path: the splash screen, the permission page and their hand-off to the map.
 * Splash reads its ad code from a JSON document whose path is set in a system property. Both that
 * property and the application's static ad unit id are cleared after each test. The permission
 * page sets the mocking modes from the device's security patch date. It asks for location and
 * overlay permissions through a request fragment that the test answers by hand, and on continuing
 * records that the page was shown.
 */
package com.velvolia.pro.fakelocation

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.runtime.permissions.PermissionRequester
import com.pixplicity.easyprefs.library.Prefs
import com.velvolia.pro.fakelocation.views.activity.GpsActivity
import com.velvolia.pro.fakelocation.views.activity.PermissionsAllowActivity
import com.velvolia.pro.fakelocation.views.activity.SplashActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        System.clearProperty("firebase.database.document")
        FakeLocationApplication.setInterstitialAdUnitId(null)
    }

    private fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    /**
     * Returns the activity intent this activity most recently asked to start, or null if there is
     * none.
     */
    private fun Activity.next() = shadowOf(this).nextStartedActivity

    /**
     * Finds every shown dialog whose message text is the given string; dialogs from activities
     * opened earlier in the same test are included.
     */
    private fun shown(message: Int) =
        ShadowDialog.getShownDialogs().filter { it.findViewById<TextView>(R.id.messageTextView)?.text?.toString() == app.getString(message) }

    /** Secure, indirect and joystick settings as stored. */
    private fun modes(default: Boolean) = listOf("pref_is_secure_mocking", "pref_is_indirect_mocking", "pref_show_joystick").map { Prefs.getBoolean(it, default) }

    @Test
    fun splashReadsAdCodeThenOpensPermissionPageOrMapAfterOneSecond() {
        val document = File.createTempFile("database", ".json").apply { deleteOnExit(); writeText("""{"intersistialCode1": "ca-app-pub-1/2"}""") }
        System.setProperty("firebase.database.document", document.path)
        val splash = start(SplashActivity::class.java)
        // At 900 ms the code has already been read but nothing has opened; the next 100 ms reaches
        // the one-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertEquals("ca-app-pub-1/2", FakeLocationApplication.interstitialAdUnitId)
        assertNull(splash.next())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // On first run, with the shown flag unset, splash opens the permission page and finishes.
        assertEquals(PermissionsAllowActivity::class.java.name, splash.next().component!!.className)
        assertTrue(splash.isFinishing)

        Prefs.putBoolean("pref_is_permission_page_shown_or_not", true)
        val again = start(SplashActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Opening the map with splash's intent creates the application's interstitial ad from the
        // stored code.
        Robolectric.buildActivity(GpsActivity::class.java, again.next()).setup()
        // The map screen's interstitial ad uses the code the splash read.
        assertEquals("ca-app-pub-1/2", (app as FakeLocationApplication).interstitialAd!!.adUnitId)
    }

    @Test
    fun permissionPageChoosesModesBySecurityPatchDate() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        ShadowBuild.setVersionSecurityPatch("2017-02-28")
        val old = start(PermissionsAllowActivity::class.java)
        assertTrue(old.findViewById<TextView>(R.id.permissionsTextView).text.contains("February 2017"))
        // A patch date up to the cutoff turns on indirect mocking and the joystick. A date one day
        // later turns on secure mocking and the joystick instead.
        assertEquals(listOf(false, true, true), modes(false))
        ShadowBuild.setVersionSecurityPatch("2017-03-01")
        start(PermissionsAllowActivity::class.java)
        assertEquals(listOf(true, false, true), modes(false))

        // An unreadable date turns every mode off and goes straight to the map.
        ShadowBuild.setVersionSecurityPatch("unknown")
        val unreadable = start(PermissionsAllowActivity::class.java)
        assertEquals(listOf(false, false, false), modes(true))
        assertTrue(Prefs.getBoolean("pref_is_permission_page_shown_or_not", false))
        assertEquals(GpsActivity::class.java.name, unreadable.next().component!!.className)
        assertTrue(unreadable.isFinishing)
    }

    @Test
    fun permissionPageAsksLocationShowsDialogsAndContinuesToMap() {
        ShadowSettings.setCanDrawOverlays(false)
        val refused = start(PermissionsAllowActivity::class.java)
        // Without location granted, the same empty answer finishes the page and no overlay dialog
        // appears, so the page checks the real grant state rather than the arrays.
        answerPermissionRequest(refused)
        assertTrue(refused.isFinishing)
        assertTrue(shown(R.string.draw_over_other_apps_message).isEmpty())

        val page = start(PermissionsAllowActivity::class.java)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        answerPermissionRequest(page)
        assertFalse(page.isFinishing)
        // With location granted and overlays not allowed, exactly one overlay dialog is shown. Its
        // OK button sends the user to this package's overlay settings.
        val overlay = shown(R.string.draw_over_other_apps_message).single()
        overlay.findViewById<View>(R.id.okButton).performClick()
        assertFalse(overlay.isShowing)
        val request = shadowOf(page).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.action)
        assertEquals("package:" + app.packageName, request.dataString)
        // The location mode is not high accuracy: that dialog came when the page opened.
        shown(R.string.high_accuracy_txt).last().findViewById<View>(R.id.okButton).performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, page.next().action)

        page.findViewById<View>(R.id.facebookButton).performClick()
        assertEquals("https://social.example/groups/community/", page.next().dataString)
        page.findViewById<View>(R.id.continueButton).performClick()
        assertTrue(Prefs.getBoolean("pref_is_permission_page_shown_or_not", false))
        assertEquals(GpsActivity::class.java.name, page.next().component!!.className)
        assertTrue(page.isFinishing)
    }

    /**
     * Calls the permission fragment's result callback directly with a request code and empty
     * arrays; the outcome depends on the permissions granted beforehand.
     */
    private fun answerPermissionRequest(activity: Activity) =
        activity.fragmentManager.findFragmentByTag(PermissionRequester.FRAGMENT_TAG).onRequestPermissionsResult(42, arrayOf(), intArrayOf())
}
