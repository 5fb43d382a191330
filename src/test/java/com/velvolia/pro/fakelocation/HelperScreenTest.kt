/*
 * Checks the helper screen that the floating toolbar's autofix and share buttons open. Each test
 * clicks a button on a toolbar view built with the application context, takes the activity intent
 * it started and runs the helper activity with that intent. The last point stored in preferences
 * is the location both actions use. Mocking is stopped after each test so that mocked providers do
 * not carry over.
 */
package com.velvolia.pro.fakelocation

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import com.pixplicity.easyprefs.library.Prefs
import com.velvolia.pro.fakelocation.fasttools.FastToolbarView
import com.velvolia.pro.fakelocation.mock.MockingLauncher
import com.velvolia.pro.fakelocation.views.activity.TemporaryActivityForProcessCommunication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** A geocoder that knows one street. */
@Implements(Geocoder::class)
class ShadowStreetGeocoder {
    /**
     * Every lookup returns one address with a single address line and a country name, whatever the
     * point; the share text joins the two.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOf(Address(Locale.US).apply { setAddressLine(0, "1 Main St, "); countryName = "France" })
}

@Config(shadows = [ShadowStreetGeocoder::class])
@RunWith(RobolectricTestRunner::class)
class HelperScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun storedPoint() {
        // This is the point the helper reads from preferences: autofix mocks it and share prints
        // it.
        Prefs.putDouble("pref_last_latitude", 48.85)
        Prefs.putDouble("pref_last_longitude", 2.35)
    }

    @After
    fun stopMocking() = MockingLauncher.stopMocking(app)

    /** Runs the helper screen with the intent the floating toolbar's button sends. */
    private fun runFromToolbar(button: Int): TemporaryActivityForProcessCommunication {
        FastToolbarView(app).findViewById<android.view.View>(button).performClick()
        val intent: Intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(TemporaryActivityForProcessCommunication::class.java, intent).setup().get()
    }

    @Test
    fun runAutofixAppliesTheStoredPointAndCloses() {
        val screen = runFromToolbar(R.id.fixLocationImageView)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Autofix sets both the gps and network providers to the stored point, and then the screen
        // finishes.
        assertEquals(48.85, manager.getLastKnownLocation("gps")!!.latitude, 1e-9)
        assertEquals(2.35, manager.getLastKnownLocation("network")!!.longitude, 1e-9)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun shareCopiesAddressCoordinatesAndStoreLink() {
        val screen = runFromToolbar(R.id.shareLocationImageView)
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // The clip holds the address line and country, then the stored coordinates as "lat, lng",
        // then the app's store link, separated by blank lines.
        assertEquals("1 Main St, France\n\n48.85, 2.35\n\nhttp://play.google.com/store/apps/details?id=com.velvolia.pro.fakelocation", clip)
        assertEquals(app.getString(R.string.current_location_copied), ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }
}
