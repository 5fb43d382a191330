package com.velvolia.pro.fakelocation

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.maps.model.LatLng
import com.pixplicity.easyprefs.library.Prefs
import com.velvolia.pro.fakelocation.mock.MockingLauncher
import com.velvolia.pro.fakelocation.secury_mocking.SecureMockingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

// The screen's timers read System.currentTimeMillis: instrumented, it follows Robolectric's clock.
@Config(instrumentedPackages = ["com.velvolia.pro.fakelocation.secury_mocking"])
@RunWith(RobolectricTestRunner::class)
class SecureMockingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var screen: ActivityController<SecureMockingActivity>? = null

    @Before
    fun secureMode() {
        Prefs.putBoolean("pref_is_secure_mocking", true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @After
    fun closeScreen() {
        screen?.pause()?.stop()?.destroy()
        MockingLauncher.stopMocking(app)
    }

    /** Starts the screen as the app does in secure mode: a mock request at a point launches it. */
    private fun start(playServices: Boolean): SecureMockingActivity {
        if (playServices) shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        MockingLauncher.startLocationProviders(LatLng(48.85, 2.35), app)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SecureMockingActivity::class.java.name, intent.component!!.className)
        screen = Robolectric.buildActivity(SecureMockingActivity::class.java, intent).setup()
        idle(Duration.ZERO)
        return screen!!.get()
    }

    private fun idle(time: Duration) = shadowOf(Looper.getMainLooper()).idleFor(time)

    private fun gpsFix() = manager.getLastKnownLocation("gps")!!

    @Test
    fun appliesTheMockWhileFixesComeIn_closeControlsAppearInTime_thenClosesItself() {
        val activity = start(playServices = true)
        assertEquals(48.85, gpsFix().latitude, 1e-9)
        assertTrue(FakeLocationApplication.isSecureMockingEnabled())
        // A new stored point (e.g. a joystick step) is applied on the next tick; the fix that comes
        // back is not flagged mock, so the screen stays.
        Prefs.putDouble("pref_last_latitude", 48.86)
        idle(Duration.ofSeconds(1))
        assertEquals(48.86, gpsFix().latitude, 1e-9)
        assertFalse(activity.isFinishing)

        val base = activity.findViewById<View>(R.id.secureMockBaseLayout)
        val closeButton = activity.findViewById<View>(R.id.closeImageView)
        val closeText = activity.findViewById<View>(R.id.closeTextView)
        idle(Duration.ofSeconds(2))
        assertEquals(View.INVISIBLE, base.visibility)
        idle(Duration.ofSeconds(2))
        assertEquals(View.VISIBLE, base.visibility)
        assertEquals(View.INVISIBLE, closeButton.visibility)
        idle(Duration.ofSeconds(2))
        assertEquals(View.VISIBLE, closeButton.visibility)
        assertEquals(View.INVISIBLE, closeText.visibility)
        idle(Duration.ofSeconds(10))
        assertEquals(View.VISIBLE, closeText.visibility)
        assertFalse(activity.isFinishing)
        idle(Duration.ofSeconds(10))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closeButtonOrAFixFlaggedMockCloseTheScreen() {
        val activity = start(playServices = true)
        idle(Duration.ofSeconds(6))
        val close = activity.findViewById<View>(R.id.closeImageView)
        assertEquals(View.VISIBLE, close.visibility)
        // A second without fixes: a tick reconnects the client, and the screen closes before it answers.
        val client = ReflectionHelpers.getField<GoogleApiClient>(activity, "googleApiClient")
        repeat(100) { if (client.isConnected) shadowOf(Looper.getMainLooper()).runOneTask() }
        assertFalse(client.isConnected)
        close.performClick()
        assertTrue(activity.isFinishing)
        screen!!.pause().stop().destroy()
        assertFalse(FakeLocationApplication.isSecureMockingEnabled())
        idle(Duration.ofSeconds(1))
        assertFalse(client.isConnected)

        val next = start(playServices = true)
        shadowOf(manager).simulateLocation(Location("gps").apply { latitude = 1.0; longitude = 2.0; isMock = true })
        idle(Duration.ZERO)
        assertTrue(next.isFinishing)
    }

    @Test
    fun missingPlayServicesOrLocationPermissionCloseTheScreen() {
        val activity = start(playServices = false)
        assertTrue(activity.isFinishing)
        assertEquals(app.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast())
        screen!!.pause().stop().destroy()
        screen = null

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val refused = start(playServices = true)
        assertTrue(refused.isFinishing)
        assertFalse(FakeLocationApplication.isSecureMockingEnabled())
        assertEquals(app.getString(R.string.location_permission_not_granted), ShadowToast.getTextOfLatestToast())
    }
}
