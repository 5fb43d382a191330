/*
 * Checks the clipboard icon under Robolectric. The floating tools service is started before each
 * test, text is copied to the shadow clipboard, and the icon is found among the views added to the
 * shadow window manager. One test taps the icon and follows the started intent into the map screen
 * to check the camera. The other copies texts that must be rejected, then two accepted texts three
 * seconds apart, and checks the icon's timeout and the point it finally opens.
 */
package com.velvolia.pro.fakelocation

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import com.velvolia.pro.fakelocation.clipboard.ClipboardIconView
import com.velvolia.pro.fakelocation.views.activity.GpsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/**
 * Job 12: while the floating toolbar runs, copied text with two coordinates shows the clipboard
 * icon over other apps; a tap opens the map there.
 */
@RunWith(RobolectricTestRunner::class)
class ClipboardTest {
    private val app = RuntimeEnvironment.getApplication()
    private val clipboard = app.getSystemService(ClipboardManager::class.java)

    @Before
    fun startToolbar() {
        Robolectric.buildService(FastToolsService::class.java, Intent().putExtra("start_fast_tools", true))
            .create().startCommand(0, 1)
    }

    private fun copy(text: String) = clipboard.setPrimaryClip(ClipData.newPlainText("text", text))

    private fun icons() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        .views.filterIsInstance<ClipboardIconView>()

    @Test
    fun tapOnTheIconOpensTheMapAtTheCopiedPoint() {
        copy("Meet me at 48.8566, 2.3522 tonight")
        // single() fails the test if there is no icon or more than one.
        val icon = icons().single()
        icon.findViewById<android.view.View>(R.id.imageView).performClick()
        // The tap removes the icon as it opens the map.
        assertTrue(icons().isEmpty())

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(GpsActivity::class.java.name, intent.component!!.className)
        assertEquals(48.8566, intent.getDoubleExtra("pref_last_latitude", 0.0), 0.0)
        assertEquals(2.3522, intent.getDoubleExtra("pref_last_longitude", 0.0), 0.0)
        // The flags are compared exactly, so any extra flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.flags)

        // The map screen selects the point and moves the camera there once the map is ready.
        val map = Robolectric.buildActivity(GpsActivity::class.java, intent).setup().get()
        // Idling the main looper runs the pending map-ready work that moves the camera.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(48.8566, map.map!!.cameraPosition.target.latitude, 0.0)
        assertEquals(2.3522, map.map!!.cameraPosition.target.longitude, 0.0)
    }

    @Test
    fun onlyTwoDecimalCoordinatesShowTheIconWhichHidesAfterFiveSeconds() {
        // Whole numbers, a single number, and a first value of 123456.5 must each show no icon.
        copy("12, 34")
        copy("48.8566 only")
        copy("123456.5, 2.5")
        assertTrue(icons().isEmpty())

        copy("48.8566, 2.3522")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // A new copy while shown replaces the icon's point and restarts its timer.
        copy("-33.8688,151.2093.")
        // Six seconds after the first copy but only three after the second, the icon still shows,
        // so its timer restarted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val icon = icons().single()
        // Three more seconds, six after the second copy, and the icon has hidden itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(icons().isEmpty())

        // The icon kept from before the timeout still opens the map with the second copy's point,
        // without the trailing period.
        icon.findViewById<android.view.View>(R.id.imageView).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(-33.8688, intent.getDoubleExtra("pref_last_latitude", 0.0), 0.0)
        assertEquals(151.2093, intent.getDoubleExtra("pref_last_longitude", 0.0), 0.0)
        // Exactly one activity was started.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
