/*
 * Drives the floating toolbar end to end under Robolectric. FastToolsService is started with its
 * start extra, and the toolbar view it adds to the window manager is found among the shadow
 * window's views. Each button is then clicked in turn. Started activities and services are read
 * back from the application shadow. Robolectric does not run a started service itself, so the test
 * feeds each captured intent into a service controller by hand, with rising start ids. The
 * joystick controller is a shared singleton, so it is stopped after each test.
 */
package com.velvolia.pro.fakelocation

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import com.velvolia.pro.fakelocation.fasttools.FastToolbarView
import com.velvolia.pro.fakelocation.joystick.JoystickController
import com.velvolia.pro.fakelocation.joystick.JoystickOverlay
import com.velvolia.pro.fakelocation.views.activity.FastFavoritesActivity
import com.velvolia.pro.fakelocation.views.activity.GpsActivity
import com.velvolia.pro.fakelocation.views.activity.SearchByCoordinatesActivity
import com.velvolia.pro.fakelocation.views.activity.SettingsActivity
import com.velvolia.pro.fakelocation.views.activity.TemporaryActivityForProcessCommunication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FastToolbarTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopJoystick() = JoystickController.getInstance().stop()

    /**
     * Lists every view currently added through the application's window manager. Overlays appear
     * here when added and leave when removed, which is how the test sees the toolbar and joystick
     * come and go.
     */
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun toolbarExpandsAndOpensEachTool_joystickToggles_closeStopsTheService() {
        val tools = Robolectric.buildService(FastToolsService::class.java,
            Intent(app, FastToolsService::class.java).putExtra("start_fast_tools", true)).create().startCommand(0, 1)
        // single() also asserts that the service added exactly one toolbar.
        val toolbar = overlays().filterIsInstance<FastToolbarView>().single()
        val row = toolbar.findViewById<View>(R.id.toolItemsBarLayout)
        val arrow = toolbar.findViewById<View>(R.id.slideArrowImageView)
        // The tool row starts collapsed; each arrow tap toggles it and turns the arrow to 180
        // degrees or back to 0.
        assertEquals(View.GONE, row.visibility)
        arrow.performClick()
        assertEquals(View.VISIBLE, row.visibility)
        assertEquals(180f, arrow.rotation)
        arrow.performClick()
        assertEquals(View.GONE, row.visibility)
        assertEquals(0f, arrow.rotation)

        val opened = mapOf(
            R.id.homeImageView to GpsActivity::class.java,
            R.id.teleportImageView to SearchByCoordinatesActivity::class.java,
            R.id.favoritesImageView to FastFavoritesActivity::class.java,
            R.id.settingsImageView to SettingsActivity::class.java,
            R.id.fixLocationImageView to TemporaryActivityForProcessCommunication::class.java,
            R.id.shareLocationImageView to TemporaryActivityForProcessCommunication::class.java)
        for ((button, screen) in opened) {
            toolbar.click(button)
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(screen.name, intent.component!!.className)
            // The toolbar is shown from a service, not an activity, so each launch needs
            // FLAG_ACTIVITY_NEW_TASK to start from a non-activity context.
            assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
            // The two helper-screen buttons open the same activity and differ only in the extra
            // that selects autofix or share.
            when (button) {
                R.id.fixLocationImageView -> assertTrue(intent.hasExtra(TemporaryActivityForProcessCommunication.getExtraRunAutofix()))
                R.id.shareLocationImageView -> assertTrue(intent.hasExtra(TemporaryActivityForProcessCommunication.getExtraShare()))
            }
        }

        // The joystick button starts the joystick, a second tap stops it and its service.
        toolbar.click(R.id.joystickImageView)
        // The joystick tap only asks for AppService; running that captured request is what lets
        // the service add the joystick overlay.
        val appService = Robolectric.buildService(AppService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertEquals(1, overlays().filterIsInstance<JoystickOverlay>().size)
        toolbar.click(R.id.joystickImageView)
        // The second tap sends a new intent, delivered here as start id 2, which removes the
        // overlay and makes the service stop itself.
        appService.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(overlays().none { it is JoystickOverlay })
        assertTrue(shadowOf(appService.get()).isStoppedBySelf)

        toolbar.click(R.id.closeImageView)
        assertTrue(overlays().none { it is FastToolbarView })
        val stop = shadowOf(app).nextStartedService
        assertTrue(stop.getBooleanExtra("stop_fast_tools", false))
        tools.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(tools.get()).isStoppedBySelf)
        tools.destroy()
        // Destroying the stopped service and draining the main looper must not broadcast the
        // restart action, so a requested close stays closed.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == "RestartFastToolbarService" })
    }
}
