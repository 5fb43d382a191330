package com.velvolia.pro.fakelocation

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.pixplicity.easyprefs.library.Prefs
import com.velvolia.pro.fakelocation.mock.MockingLauncher
import com.velvolia.pro.fakelocation.routecontroller.RouteControllerView
import com.velvolia.pro.fakelocation.secury_mocking.SecureMockingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** The autofix timer and the manual route, both shown by AppService. */
@RunWith(RobolectricTestRunner::class)
class OverlaysTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private lateinit var service: ServiceController<AppService>

    @After
    fun stopMocking() = MockingLauncher.stopMocking(app)

    private fun startAppService(intent: Intent) {
        service = Robolectric.buildService(AppService::class.java, intent.setClass(app, AppService::class.java)).create().startCommand(0, 1)
        idle(Duration.ZERO)
    }

    /** Hands the stop command an overlay sent to the running AppService. */
    private fun deliverStop(extra: String) {
        val stop = shadowOf(app).nextStartedService
        assertTrue(stop.getBooleanExtra(extra, false))
        service.withIntent(stop).startCommand(0, 2)
    }

    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    private fun autofixTime() = overlays().mapNotNull { it.findViewById<TextView>(R.id.autofixTime) }.singleOrNull()

    private fun idle(time: Duration) = shadowOf(Looper.getMainLooper()).idleFor(time)

    @Test
    fun autofixCountsDownAndReappliesTheMock_restartsAfterARecentMock() {
        Prefs.putBoolean("pref_is_secure_mocking", true)
        Prefs.putLong("pref_autofix_time", 15)
        startAppService(Intent().putExtra("start_autofix", true))
        val time = autofixTime()!!
        // Whole seconds left, rounded down.
        fun shown() = time.text.toString().removeSuffix(" sec").toInt()
        idle(Duration.ofSeconds(1))
        assertTrue(shown() in 13..14)
        assertEquals(Color.WHITE, time.currentTextColor)
        idle(Duration.ofSeconds(10))
        assertTrue(shown() in 3..4)
        assertEquals(Color.RED, time.currentTextColor)
        assertNull(shadowOf(app).nextStartedActivity)
        // Runs out: the mock is applied again (secure mode: the secure mocking screen) and a new
        // countdown starts.
        idle(Duration.ofMillis(4100))
        assertEquals(SecureMockingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(shown() in 14..15)

        // A mock in the last 2 s restarts the countdown (the app stores that time by the wall clock).
        idle(Duration.ofSeconds(10))
        Prefs.putLong("pref_last_mocked_time", System.currentTimeMillis() - 1000)
        idle(Duration.ofSeconds(1))
        assertTrue(shown() in 14..15)
        idle(Duration.ofSeconds(5))
        assertNull(shadowOf(app).nextStartedActivity)
        // So does a new duration.
        Prefs.putLong("pref_autofix_time", 40)
        idle(Duration.ofSeconds(1))
        assertTrue(shown() in 39..40)
    }

    @Test
    fun autofixStopsWhenAutofixOrSecureModeIsOff_orOnClose() {
        for (off in listOf("pref_is_autofix", "pref_is_secure_mocking", null)) {
            Prefs.putBoolean("pref_is_secure_mocking", true)
            Prefs.putBoolean("pref_is_autofix", true)
            startAppService(Intent().putExtra("start_autofix", true))
            if (off != null) Prefs.putBoolean(off, false)
            else overlays().single { it.findViewById<View>(R.id.autofixTime) != null }.findViewById<View>(R.id.closeImageView).performClick()
            idle(Duration.ofSeconds(1))
            deliverStop("stop_autofix")
            assertNull(autofixTime())
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
        }
    }

    @Test
    fun manualRouteMocksEachPoint_draggedAndClosed_emptyClosesAtOnce() {
        val points = arrayListOf(LatLng(1.0, 1.5), LatLng(2.0, 2.5), LatLng(3.0, 3.5))
        startAppService(Intent().putExtra("start_manual_routes", true).putParcelableArrayListExtra(AppService.EXTRA_ROUTE_POINTS, points))
        val route = overlays().filterIsInstance<RouteControllerView>().single()
        val prev = route.findViewById<View>(R.id.prevTextView)
        val next = route.findViewById<View>(R.id.nextTextView)
        assertEquals(1.5, manager.getLastKnownLocation("gps")!!.longitude, 1e-9)
        assertFalse(prev.isEnabled)
        next.performClick()
        assertEquals(2.0, manager.getLastKnownLocation("gps")!!.latitude, 1e-9)
        assertTrue(prev.isEnabled && next.isEnabled)
        assertNull(ShadowToast.getLatestToast())
        next.performClick()
        assertEquals(3.5, manager.getLastKnownLocation("network")!!.longitude, 1e-9)
        assertFalse(next.isEnabled)
        assertEquals(app.getString(R.string.routing_finished), ShadowToast.getTextOfLatestToast())
        prev.performClick()
        assertEquals(2.0, Prefs.getDouble("pref_last_latitude", 0.0), 1e-9)

        // Dragged by its frame (the padding around the buttons).
        val now = SystemClock.uptimeMillis()
        route.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2f, 2f, 0))
        route.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100f, 200f, 0))
        val statusBar = app.resources.getDimensionPixelSize(app.resources.getIdentifier("status_bar_height", "dimen", "android"))
        assertEquals(98, (route.layoutParams as WindowManager.LayoutParams).x)
        assertEquals(198 - statusBar, (route.layoutParams as WindowManager.LayoutParams).y)

        route.findViewById<View>(R.id.closeImageButton).performClick()
        assertTrue(overlays().none { it is RouteControllerView })
        deliverStop("stop_manual_routes")
        assertTrue(shadowOf(service.get()).isStoppedBySelf)

        // An empty route closes at once.
        startAppService(Intent().putExtra("start_manual_routes", true).putParcelableArrayListExtra(AppService.EXTRA_ROUTE_POINTS, arrayListOf<LatLng>()))
        assertTrue(overlays().none { it is RouteControllerView })
        deliverStop("stop_manual_routes")
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
