/*
 * Exercises the joystick overlay started by AppService: arrow buttons, held arrows, the circle
 * stick, secure mode, dragging, and the fix and close buttons. Each test stores a start point in
 * preferences, starts the service with the joystick extra and finds the overlay among the window
 * manager's views. Movement is read back both from the stored point and from the mocked gps and
 * network locations. Time moves only when the main looper is idled, so repeat timers and stick
 * motion advance in exact steps.
 */
package com.velvolia.pro.fakelocation

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import com.pixplicity.easyprefs.library.Prefs
import com.velvolia.pro.fakelocation.joystick.JoystickController
import com.velvolia.pro.fakelocation.joystick.JoystickOverlay
import com.velvolia.pro.fakelocation.mock.MockingLauncher
import com.velvolia.pro.fakelocation.secury_mocking.SecureMockingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

// The stick reads System.currentTimeMillis: instrumented, it follows Robolectric's clock.
@Config(instrumentedPackages = ["com.velvolia.pro.fakelocation.joystick"])
@RunWith(RobolectricTestRunner::class)
class JoystickTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Kept so that the close test can deliver the stop intent to the same service instance.
     */
    private lateinit var service: ServiceController<AppService>

    @Before
    fun storedPoint() {
        Prefs.putDouble("pref_last_latitude", 10.0)
        Prefs.putDouble("pref_last_longitude", 20.0)
    }

    @After
    fun stopAll() {
        // The controller is a singleton and mocking is global, so both must be reset or the next
        // test inherits an overlay and a mocked point.
        JoystickController.getInstance().stop()
        MockingLauncher.stopMocking(app)
    }

    /** As MockingLauncher starts it. */
    private fun startJoystick(): JoystickOverlay {
        service = Robolectric.buildService(AppService::class.java, Intent(app, AppService::class.java).putExtra("start_joystick", true))
            .create().startCommand(0, 1)
        // Idling for zero time runs the tasks already posted, so the overlay's setup has run
        // before the test reads view sizes.
        idle(Duration.ZERO)
        return overlays().filterIsInstance<JoystickOverlay>().single()
    }

    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    private fun idle(time: Duration) = shadowOf(Looper.getMainLooper()).idleFor(time)

    /**
     * Sends one synthetic touch straight to the view, with no meta state.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    private fun lat() = Prefs.getDouble("pref_last_latitude", 0.0)
    private fun lng() = Prefs.getDouble("pref_last_longitude", 0.0)

    @Test
    fun arrowsStepTheMockedPointBySpeedDependentStep() {
        Prefs.putBoolean("is_circle_joystick", false)
        val overlay = startJoystick()
        assertEquals(View.VISIBLE, overlay.findViewById<View>(R.id.joystickArrowLayout).visibility)
        // Speed 1 (default): step 0.00005 * 2.
        overlay.click(R.id.btn_up)
        // 10.0 plus one step of 0.0001 gives 10.0001, and the mocked gps fix matches the stored
        // point.
        assertEquals(10.0001, lat(), 1e-9)
        assertEquals(10.0001, manager.getLastKnownLocation("gps")!!.latitude, 1e-9)
        overlay.click(R.id.btn_right)
        assertEquals(20.0001, lng(), 1e-9)
        overlay.click(R.id.btn_down)
        overlay.click(R.id.btn_left)
        // Down and left undo up and right, so the point is back at the start before the speed
        // changes.
        assertEquals(10.0, lat(), 1e-9)
        assertEquals(20.0, manager.getLastKnownLocation("network")!!.longitude, 1e-9)

        overlay.findViewById<SeekBar>(R.id.joystickSeekbar).progress = 4
        assertEquals(4, Prefs.getInt("joystick_speed", 1))
        overlay.click(R.id.btn_up)
        // At speed 4 the step is 0.00005 × 5 = 0.00025, so the step is 0.00005 × (speed + 1),
        // which also gives speed 1's 0.0001.
        assertEquals(10.00025, lat(), 1e-9)
    }

    @Test
    fun heldArrowRepeatsAfterOneSecondThenEveryHalfSecond() {
        Prefs.putBoolean("is_circle_joystick", false)
        val up = startJoystick().findViewById<View>(R.id.btn_up)
        touch(up, MotionEvent.ACTION_DOWN, 10f, 10f)
        idle(Duration.ofMillis(999))
        // Holding the arrow moves nothing for the first 999 ms; the first repeat lands at 1000 ms.
        assertEquals(10.0, lat(), 1e-9)
        idle(Duration.ofMillis(1))
        assertEquals(10.0001, lat(), 1e-9)
        idle(Duration.ofMillis(1000))
        // Repeats at 1500 and 2000 ms add two more steps: 10.0001 + 0.0002 = 10.0003.
        assertEquals(10.0003, lat(), 1e-9)
        touch(up, MotionEvent.ACTION_UP, 10f, 10f)
        idle(Duration.ofSeconds(2))
        val afterRelease = lat()
        idle(Duration.ofSeconds(2))
        // After release the point stays where it is for two more seconds.
        assertEquals(afterRelease, lat(), 1e-12)
    }

    @Test
    fun circleStickMovesByAngleAndSpeedUntilReleased_rotateTurnsIt() {
        val overlay = startJoystick()
        val stick = overlay.findViewById<View>(R.id.joystick)
        val c = stick.width / 2f
        touch(stick, MotionEvent.ACTION_DOWN, c, c)
        // Pushed fully north: 20 m/s at speed 1.
        touch(stick, MotionEvent.ACTION_MOVE, c, 0f)
        idle(Duration.ofSeconds(1))
        // Moving 20 m along a meridian on a sphere of radius 6371000 m is about 0.00018 degrees of
        // latitude. Longitude stays the same because the push is due north.
        assertEquals(10.0 + Math.toDegrees(20.0 / 6371000.0), lat(), 1e-5)
        assertEquals(20.0, lng(), 1e-9)
        assertEquals(lat(), manager.getLastKnownLocation("gps")!!.latitude, 1e-9)
        touch(stick, MotionEvent.ACTION_UP, c, 0f)
        val released = lat()
        idle(Duration.ofSeconds(1))
        // Release stops the motion, and the point holds for the next second.
        assertEquals(released, lat(), 1e-12)

        overlay.click(R.id.rotateRightImageButton)
        overlay.click(R.id.rotateRightImageButton)
        overlay.click(R.id.rotateLeftImageButton)
        // Right, right, left is one net step, so each rotate tap turns the stick 45 degrees.
        assertEquals(45f, stick.rotation)
    }

    @Test
    fun inSecureModeTheStickMovesTheStoredPointAndAppliesItOnRelease() {
        Prefs.putBoolean("pref_is_secure_mocking", true)
        Prefs.putBoolean("pref_is_big_joystick", true)
        val stick = startJoystick().findViewById<View>(R.id.joystick)
        val c = stick.width / 2f
        touch(stick, MotionEvent.ACTION_DOWN, c, c)
        // Pushed fully east.
        touch(stick, MotionEvent.ACTION_MOVE, stick.width.toFloat(), c)
        idle(Duration.ofSeconds(1))
        // Pushing east changes only the stored longitude. Nothing is mocked and no activity starts
        // while the stick is held.
        assertTrue(lng() > 20.0001)
        assertEquals(10.0, lat(), 1e-9)
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(manager.getLastKnownLocation("gps"))
        touch(stick, MotionEvent.ACTION_UP, c, c)
        // On release the stored point is handed to SecureMockingActivity instead of being mocked
        // in place.
        assertEquals(SecureMockingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun dragKeepsPosition_fixReapplies_closeStopsJoystickAndService() {
        var overlay = startJoystick()
        val handle = overlay.findViewById<View>(R.id.goToImageButton)
        touch(handle, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(handle, MotionEvent.ACTION_MOVE, 300f, 400f)
        val statusBar = app.resources.getDimensionPixelSize(app.resources.getIdentifier("status_bar_height", "dimen", "android"))
        // The saved position is the drop point minus the grab offset of 10. For x, 300 − 10 = 290;
        // for y, 400 − 10 = 390, less the status bar height.
        assertEquals(290, Prefs.getInt("joystick_last_position_x", -1))
        assertEquals(390 - statusBar, Prefs.getInt("joystick_last_position_y", -1))
        // Shown again, it opens where it was dropped.
        JoystickController.getInstance().stop()
        overlay = startJoystick()
        // After a stop and restart, the overlay's window parameters come from the saved position.
        assertEquals(290, (overlay.layoutParams as WindowManager.LayoutParams).x)
        assertEquals(390 - statusBar, (overlay.layoutParams as WindowManager.LayoutParams).y)

        // Mocking is stopped first, so the gps fix checked next can only come from
        // fixLocationImageButton reapplying the stored point.
        MockingLauncher.stopMocking(app)
        overlay.click(R.id.fixLocationImageButton)
        assertEquals(20.0, manager.getLastKnownLocation("gps")!!.longitude, 1e-9)

        overlay.click(R.id.closeImageButton)
        assertTrue(overlays().none { it is JoystickOverlay })
        val stop = shadowOf(app).nextStartedService
        assertTrue(stop.getBooleanExtra("stop_joystick", false))
        // The close tap asks for a stop intent; delivering it as start id 2 makes the service stop
        // itself.
        service.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
