/*
 * Exercises starting and stopping the mock through the map screen and MockingLauncher, the
 * background threads kept on FakeLocationApplication, the two foreground services and their
 * restart after being destroyed, and the real-altitude lookup against a local HTTP server.
 * Preferences choose the path a start takes: default, indirect, system-app, secure and autofix
 * each change which services, threads, screens or providers a start produces. Started services are
 * drained from the shadow application's queue, so each read sees only starts since the last drain.
 * tearDown stops mocking and clears the elevation URL so no thread or provider carries into the
 * next test.
 */
package com.velvolia.pro.fakelocation

import android.Manifest
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.google.android.gms.maps.model.LatLng
import com.pixplicity.easyprefs.library.Prefs
import com.velvolia.pro.fakelocation.clipboard.ClipboardIconView
import com.velvolia.pro.fakelocation.fasttools.FastToolbarView
import com.velvolia.pro.fakelocation.joystick.JoystickController
import com.velvolia.pro.fakelocation.mock.MockingLauncher
import com.velvolia.pro.fakelocation.secury_mocking.SecureMockingActivity
import com.velvolia.pro.fakelocation.views.activity.GpsActivity
import com.velvolia.pro.fakelocation.views.activity.SearchByCoordinatesActivity
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.net.InetSocketAddress
import java.time.Duration

/**
 * Start / stop mocking (job 4) and its engines: indirect thread (9), system-app thread (10), the
 * services' restart receiver (13) and foreground notification (26), real altitude (24).
 */
@RunWith(RobolectricTestRunner::class)
class MockingEngineTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val point = LatLng(48.8566, 2.3522)

    @After
    fun tearDown() {
        MockingLauncher.stopMocking(app)
        System.clearProperty("elevation.base.url")
    }

    private fun mockedAt(provider: String, at: LatLng): Boolean {
        // False when the provider has no last location; otherwise both coordinates must match
        // exactly.
        val location = manager.getLastKnownLocation(provider) ?: return false
        return location.latitude == at.latitude && location.longitude == at.longitude
    }

    /**
     * Polls for up to 5 s of real time, then asserts once more, so a condition that never holds
     * fails the test.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // The threads' delays run on Robolectric's clock, which idling the main looper advances.
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    private fun testProviders() = Shadow.extract<ShadowTestProviderLocationManager>(manager).testProviders

    private fun startedServices(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedService }.toList()

    /** Opens the map screen, taps the point and presses Start. */
    private fun startFromMap(): GpsActivity {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = Robolectric.buildActivity(GpsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Drains the services the map started by itself, so later reads see only those started by
        // Start.
        startedServices()
        activity.onMapClick(point)
        activity.findViewById<Button>(R.id.startButton).performClick()
        return activity
    }

    @Test
    fun startStoresThePointStartsServicesAndProvidersStopRemovesThem() {
        val activity = startFromMap()
        assertEquals(point.latitude, Prefs.getDouble("pref_last_latitude", 0.0), 0.0)
        assertEquals(point.longitude, Prefs.getDouble("pref_last_longitude", 0.0), 0.0)
        val services = startedServices()
        // Start starts the toolbar service before AppService.
        assertEquals(listOf(FastToolsService::class.java.name, AppService::class.java.name), services.map { it.component!!.className })
        assertTrue(services[0].getBooleanExtra("start_fast_tools", false))
        // With the preferences at their defaults, AppService gets start_joystick and no
        // start_autofix.
        assertTrue(services[1].getBooleanExtra("start_joystick", false))
        assertFalse(services[1].hasExtra("start_autofix"))
        assertTrue(mockedAt("gps", point) && mockedAt("network", point))

        activity.findViewById<Button>(R.id.stopButton).performClick()
        assertTrue(testProviders().isEmpty())
    }

    @Test
    fun servicesAndEngineFollowJoystickAndSecureSettings() {
        Prefs.putBoolean("pref_show_joystick", false)
        startFromMap()
        // Nothing for AppService: only the toolbar starts.
        assertEquals(listOf(FastToolsService::class.java.name), startedServices().map { it.component!!.className })

        Prefs.putBoolean("pref_is_secure_mocking", true)
        Prefs.putBoolean("pref_is_autofix", false)
        val other = LatLng(40.0, 3.0)
        MockingLauncher.startMocking(other, app)
        // Secure mode starts a single service.
        assertEquals(1, startedServices().size)
        // Secure mode opens its screen instead of setting the providers.
        assertEquals(SecureMockingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The providers aren't set to the new point.
        assertFalse(mockedAt("gps", other))

        Prefs.putBoolean("pref_is_autofix", true)
        MockingLauncher.startMocking(point, app)
        val appService = startedServices().single { it.component!!.className == AppService::class.java.name }
        // The joystick preference is still false from the start of this test, so AppService now
        // carries only start_autofix.
        assertTrue(appService.getBooleanExtra("start_autofix", false))
        assertFalse(appService.hasExtra("start_joystick"))
    }

    @Test
    fun indirectThreadPushesTheStoredPointToTheNetworkProvider() {
        Prefs.putBoolean("pref_is_indirect_mocking", true)
        MockingLauncher.startMocking(point, app)
        // The indirect path keeps its thread on the application; only the network provider gets
        // the point, and no system-app thread is made.
        val thread = FakeLocationApplication.mockLocationThread!!
        waitUntil { mockedAt("network", point) }
        assertNull(manager.getLastKnownLocation("gps"))
        assertNull(FakeLocationApplication.systemAppThread)

        // A joystick step only stores the point; the thread carries it over.
        val moved = LatLng(48.86, 2.36)
        Prefs.putDouble("pref_last_latitude", moved.latitude)
        Prefs.putDouble("pref_last_longitude", moved.longitude)
        waitUntil { mockedAt("network", moved) }
        assertTrue(Prefs.getLong("pref_last_mocked_time", 0L) > 0)

        // Start again while it runs: the same thread, and the providers are started directly.
        MockingLauncher.startMocking(point, app)
        assertSame(thread, FakeLocationApplication.mockLocationThread)
        assertTrue(mockedAt("gps", point))

        MockingLauncher.stopMocking(app)
        // Joining with a 2 s limit, the thread must have ended and its field must be cleared.
        thread.join(2000)
        assertFalse(thread.isAlive)
        assertNull(FakeLocationApplication.mockLocationThread)
        assertTrue(testProviders().isEmpty())
    }

    @Test
    fun systemAppThreadKeepsBothProvidersOnTheStoredPoint() {
        Prefs.putBoolean("is_system_app", true)
        MockingLauncher.startMocking(point, app)
        val thread = FakeLocationApplication.systemAppThread!!
        // The joystick and a second Start keep the running thread.
        Robolectric.buildService(AppService::class.java, startedServices().last()).create().startCommand(0, 1)
        MockingLauncher.startMocking(point, app)
        assertSame(thread, FakeLocationApplication.systemAppThread)
        // The system-app thread must put the point on both providers.
        waitUntil { mockedAt("gps", point) && mockedAt("network", point) }

        val moved = LatLng(48.86, 2.36)
        Prefs.putDouble("pref_last_latitude", moved.latitude)
        Prefs.putDouble("pref_last_longitude", moved.longitude)
        // A point written only to preferences must reach both providers.
        waitUntil { mockedAt("gps", moved) && mockedAt("network", moved) }

        MockingLauncher.stopMocking(app)
        thread.join(2000)
        assertFalse(thread.isAlive)
        assertNull(FakeLocationApplication.systemAppThread)
        // The joystick still shows, and nothing puts the providers back; Start mocks again.
        Thread.sleep(1500)
        assertTrue(testProviders().isEmpty())
        MockingLauncher.startMocking(moved, app)
        waitUntil { mockedAt("gps", moved) }
        // Stops the joystick that the AppService start left showing.
        JoystickController.getInstance().stop()
    }

    @Test
    fun servicesRunInTheForegroundAndStopOnTheirStopCommand() {
        val tools = Robolectric.buildService(FastToolsService::class.java,
            Intent().putExtra("start_fast_tools", true)).create().startCommand(0, 1)
        // The toolbar service must run in the foreground under a fixed id, with a notification
        // channel registered on the notification manager.
        val notification = shadowOf(tools.get()).lastForegroundNotification
        assertNotNull(notification)
        assertEquals(19434, shadowOf(tools.get()).lastForegroundNotificationId)
        val notifications = app.getSystemService(NotificationManager::class.java)
        assertNotNull(notifications.getNotificationChannel(notification.channelId))
        // The notification has no small icon of its own and falls back on the application's.
        assertEquals(R.drawable.ic_launcher, app.applicationInfo.icon)
        assertNotNull(app.packageManager.getApplicationIcon(app.applicationInfo))

        // A stop_fast_tools command must leave the foreground and stop the service itself.
        tools.withIntent(Intent().putExtra("stop_fast_tools", true)).startCommand(0, 2)
        assertTrue(shadowOf(tools.get()).isForegroundStopped)
        assertTrue(shadowOf(tools.get()).isStoppedBySelf)
        tools.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // Stopped on purpose: no restart.
        assertTrue(startedServices().isEmpty())

        // AppService with nothing to show leaves the foreground at once.
        val appService = Robolectric.buildService(AppService::class.java, Intent()).create()
        // The notification is already posted in onCreate, before any command arrives.
        assertNotNull(shadowOf(appService.get()).lastForegroundNotification)
        appService.startCommand(0, 1)
        assertTrue(shadowOf(appService.get()).isForegroundStopped)
        assertTrue(shadowOf(appService.get()).isStoppedBySelf)
    }

    @Test
    fun restartReceiverStartsKilledServicesAgainWithTheirExtras() {
        Prefs.putBoolean("pref_is_secure_mocking", true)
        // Starting and then destroying the service simulates the system killing it.
        Robolectric.buildService(FastToolsService::class.java,
            Intent().putExtra("start_fast_tools", true)).create().startCommand(0, 1).destroy()
        // The killed toolbar is gone, with its clipboard listener.
        assertTrue(overlays().none { it is FastToolbarView })
        Robolectric.buildService(AppService::class.java,
            Intent().putExtra("start_joystick", true).putExtra("start_autofix", true)).create().startCommand(0, 1).destroy()
        // Idling lets the restart triggered by each destroy run before the queue is read.
        shadowOf(Looper.getMainLooper()).idle()

        val services = startedServices()
        assertEquals(2, services.size)
        // Two restarts, in the order the services were destroyed, each with its original extras.
        val (tools, overlays) = services
        assertEquals(FastToolsService::class.java.name, tools.component!!.className)
        assertTrue(tools.getBooleanExtra("start_fast_tools", false))
        assertEquals(AppService::class.java.name, overlays.component!!.className)
        assertTrue(overlays.getBooleanExtra("start_joystick", false))
        assertTrue(overlays.getBooleanExtra("start_autofix", false))

        // Restarted: one toolbar, and one clipboard icon for a copied point.
        Robolectric.buildService(FastToolsService::class.java, tools).create().startCommand(0, 1)
        assertEquals(1, overlays().count { it is FastToolbarView })
        // Text in "lat, lng" form on the clipboard must add exactly one clipboard icon overlay.
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("text", "48.8566, 2.3522"))
        assertEquals(1, overlays().count { it is ClipboardIconView })
    }

    @Test
    fun realAltitudeIsFetchedForTheMockedPoint() {
        // A var, because the handler reads it on every request, so later steps can change the
        // server's answer.
        var answer = """{"results":[{"latitude":48.8566,"longitude":2.3522,"elevation":35.5}]}"""
        val queries = mutableListOf<String>()
        // Port 0 lets the system choose a free port, which the base URL then uses.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            queries.add(exchange.requestURI.path + "?" + exchange.requestURI.query)
            val body = answer.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            System.setProperty("elevation.base.url", "http://127.0.0.1:${server.address.port}/")
            Prefs.putBoolean("is_use_real_altitude", true)
            teleport("48.8566, 2.3522")
            // Exactly one lookup, for the typed point in lat,lng form.
            assertEquals(listOf("/api/v1/lookup?locations=48.8566,2.3522"), queries)
            assertEquals(35.5, Prefs.getDouble("pref_real_altitude", 0.0), 0.0)
            // The fetched elevation is stored and also reported as the gps altitude.
            assertEquals(35.5, manager.getLastKnownLocation("gps")!!.altitude, 0.0)

            // No result: the stored altitude stays.
            answer = """{"results":[]}"""
            teleport("48.0, 2.0")
            // An empty result keeps the earlier altitude, though the request still counts as the
            // second query.
            assertEquals(35.5, Prefs.getDouble("pref_real_altitude", 0.0), 0.0)

            // Start on the map fetches it too.
            answer = """{"results":[{"latitude":48.8566,"longitude":2.3522,"elevation":40.0}]}"""
            startFromMap()
            // Start on the map makes the third request and applies its 40.0.
            assertEquals(3, queries.size)
            assertEquals(40.0, manager.getLastKnownLocation("gps")!!.altitude, 0.0)

            // Option off: no request, the altitude is reset.
            Prefs.putBoolean("is_use_real_altitude", false)
            teleport("48.8566, 2.3522")
            assertEquals(3, queries.size)
            // With the option off, no fourth request is made and the stored altitude is set to 0.
            assertEquals(0.0, Prefs.getDouble("pref_real_altitude", -1.0), 0.0)
        } finally {
            server.stop(0)
        }
    }

    private fun teleport(text: String) {
        // Types the text on a fresh coordinate screen and presses OK; the screen must finish,
        // which the error cases never do.
        val activity = Robolectric.buildActivity(SearchByCoordinatesActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.latitudeEdittext).setText(text)
        activity.findViewById<Button>(R.id.okButton).performClick()
        assertTrue(activity.isFinishing)
    }
}
