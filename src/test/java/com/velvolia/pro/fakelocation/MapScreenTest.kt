/*
 * Drives the map screen (GpsActivity) and the coordinate teleport screen through Robolectric, with
 * a shadowed Geocoder that answers from a list each test sets first. setUp grants both location
 * permissions, allows overlays, enables the network provider and sets high-accuracy mode, so a
 * test starts with no warning dialogs and changes only the conditions it checks. Helpers read the
 * map's markers and click listeners by reflection, find dialogs by their message text, and point
 * the database at a temporary JSON file through a system property that tearDown clears. The tests
 * cover the permission and settings dialogs, the update prompt, camera and markers, the search
 * dialogs, routes, Start and Stop, and the soft-ban banner.
 */
package com.velvolia.pro.fakelocation

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ListPopupWindow
import android.widget.RadioButton
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.runtime.permissions.PermissionRequester
import com.pixplicity.easyprefs.library.Prefs
import com.velvolia.pro.fakelocation.db.favorite.model.FavoriteModel
import com.velvolia.pro.fakelocation.search_address.DelayAutoCompleteTextView
import com.velvolia.pro.fakelocation.views.activity.GpsActivity
import com.velvolia.pro.fakelocation.views.activity.SearchByCoordinatesActivity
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import java.util.Locale

/** Geocoder answering every lookup, by name or by point, with the addresses a test sets. */
@Implements(Geocoder::class)
class ShadowAddressGeocoder {
    companion object {
        @Volatile
        var addresses: List<Address> = emptyList()
    }

    /**
     * Both lookups ignore the query and return the first maxResults entries of the set list; with
     * two addresses and maxResults 1, only the first comes back.
     */
    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int) = addresses.take(maxResults)

    @Implementation
    protected fun getFromLocationName(locationName: String, maxResults: Int) = addresses.take(maxResults)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAddressGeocoder::class])
class MapScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(LocationManager::class.java)
    private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    /**
     * Pairs each invalid input with the string resource the screen must toast; both coordinate
     * tests loop over the same table.
     */
    private val coordinateErrors = listOf(" " to R.string.please_input_coordinates, "1,2," to R.string.please_input_valid_coordinates,
        "1.,2" to R.string.invalid_latitude, "1,2e3" to R.string.invalid_longitude)

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(*permissions)
        // Overlays allowed and high-accuracy mode keep the overlay and accuracy dialogs from
        // appearing in tests that don't check them.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
        // The static list would otherwise carry one test's addresses into the next.
        ShadowAddressGeocoder.addresses = emptyList()
    }

    @After
    fun tearDown() {
        // Clearing the property sends later tests back to the default database.
        System.clearProperty("firebase.database.document")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idling after setup lets posted map-ready work finish before any assertion reads the camera
     * or the dialogs.
     */
    private fun startMap(intent: Intent? = null) = Robolectric.buildActivity(GpsActivity::class.java, intent).setup().get().also { idle() }

    private fun address(line: String, lat: Double, lng: Double) = Address(Locale.US).apply { setAddressLine(0, line); latitude = lat; longitude = lng }

    /**
     * Tests call single() on this list, so every selection must replace the previous marker and
     * not add a second one.
     */
    private fun GpsActivity.markers(): List<Marker> = ReflectionHelpers.getField(map, "markers")

    /**
     * Calls the listener stored on the map directly, which stands in for a user tapping the map at
     * that point.
     */
    private fun GpsActivity.tap(point: LatLng) = ReflectionHelpers.getField<GoogleMap.OnMapClickListener>(map, "onMapClickListener").onMapClick(point)

    private fun GpsActivity.camera() = map!!.cameraPosition.target

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()

    private fun Dialog.message() = findViewById<TextView>(R.id.messageTextView)?.text?.toString()

    /**
     * Searches every dialog shown so far, so a dialog from an earlier start in the same test still
     * matches.
     */
    private fun shown(message: Int) = ShadowDialog.getShownDialogs().filter { it.message() == app.getString(message) }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * The temporary file is deleted when the JVM exits; only its path is passed, through the
     * property that tearDown clears.
     */
    private fun useDatabase(json: String) =
        System.setProperty("firebase.database.document", File.createTempFile("database", ".json").apply { deleteOnExit(); writeText(json) }.path)

    @Test
    fun locationPermissionThenMockOverlayAndAccuracyChecks() {
        shadowOf(app).denyPermissions(*permissions)
        ShadowSettings.setCanDrawOverlays(false)
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_SENSORS_ONLY)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        // With everything denied or off, answering the permission request must finish the activity
        // before any dialog appears.
        val refused = startMap()
        answerPermissionRequest(refused)
        assertTrue(refused.isFinishing)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())

        val map = startMap()
        // Granting first means the same answer now lets the screen go on to its settings checks.
        shadowOf(app).grantPermissions(*permissions)
        answerPermissionRequest(map)
        // All three warnings are expected, in this order: mock location not allowed, overlay
        // permission, and accuracy mode.
        assertEquals(listOf(R.string.developer_settings_not_enabled_title, R.string.draw_over_other_apps_message, R.string.high_accuracy_txt)
            .map { app.getString(it) }, ShadowDialog.getShownDialogs().map { it.message() })
        shown(R.string.developer_settings_not_enabled_title).single().click(R.id.okButton)
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(map).nextStartedActivity.action)
        shown(R.string.draw_over_other_apps_message).single().click(R.id.okButton)
        // The overlay request is started for a result and names this app through a package: URI.
        val request = shadowOf(map).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.action)
        assertEquals("package:" + app.packageName, request.dataString)

        // Approximate location only: the map listens to the network provider, not to gps.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val listeners = { provider: String -> shadowOf(locationManager).getLocationUpdateListeners(provider).size }
        // Listener counts are taken before the start, so only the listeners this start adds are
        // compared.
        val (gps, network) = listeners(LocationManager.GPS_PROVIDER) to listeners(LocationManager.NETWORK_PROVIDER)
        startMap()
        assertEquals(gps, listeners(LocationManager.GPS_PROVIDER))
        // With coarse permission only, exactly one network listener is added and no gps listener.
        assertEquals(network + 1, listeners(LocationManager.NETWORK_PROVIDER))
    }

    @Test
    fun updateDialogOnlyWhenRequiredVersionAbove67() {
        // Version 67 shows no prompt and 68 shows one, so the prompt appears only when the
        // required version is above 67.
        useDatabase("""{"appVersionController": {"requiredVersion": 67}}""")
        startMap()
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        useDatabase("""{"appVersionController": {"requiredVersion": 68}}""")
        val map = startMap()
        val dialog = shown(R.string.message_update_app).single()
        // Not cancelable, so the user can't close the prompt without pressing OK.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.click(R.id.okButton)
        assertEquals("market://details?id=com.velvolia.pro.fakelocation", shadowOf(map).nextStartedActivity.dataString)
        // OK opens the store page and also finishes the map screen.
        assertTrue(map.isFinishing)
    }

    @Test
    fun mapReadyMovesToNewestFixAndWarnsWhenLocationIsOff() {
        shadowOf(locationManager).simulateLocation(Location("gps").apply { latitude = 10.0; longitude = 20.0; time = 5000 })
        shadowOf(locationManager).simulateLocation(Location("network").apply { latitude = 30.0; longitude = 40.0; time = 4000 })
        // The gps fix has time 5000 and the network fix 4000, so the camera goes to the newer gps
        // fix even though the network fix was simulated last.
        assertEquals(LatLng(10.0, 20.0), startMap().camera())
        assertTrue(shown(R.string.message_gps_not_enabled).isEmpty())
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val map = startMap()
        // With both providers off, the map shows the location-off dialog; OK closes it and opens
        // the location source settings.
        val dialog = shown(R.string.message_gps_not_enabled).single()
        dialog.click(R.id.okButton)
        assertFalse(dialog.isShowing)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).nextStartedActivity.action)
    }

    @Test
    fun mapTypeDialogChangesTheMapType() {
        val map = startMap()
        map.click(R.id.mapTypeImageButton)
        val dialog = ShadowDialog.getLatestDialog()
        // Normal is checked when the dialog opens; choosing hybrid applies it to the map and
        // closes the dialog.
        assertTrue(dialog.findViewById<RadioButton>(R.id.normalMapTypeRadioButton).isChecked)
        dialog.click(R.id.hybridMapTypeRadioButton)
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.map!!.mapType)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun tapSelectsPointWithAddressMarkerAndInfoWindow() {
        val map = startMap()
        // The marker click listener is read once, before any tap, and reused for both markers.
        val markerClick = ReflectionHelpers.getField<GoogleMap.OnMarkerClickListener>(map.map, "onMarkerClickListener")
        ShadowAddressGeocoder.addresses = listOf(address("1 Main Street", 0.0, 0.0))
        // The geocoder's first address line becomes the marker title, and the camera moves to the
        // tapped point.
        map.tap(LatLng(48.0, 2.0))
        val marker = map.markers().single()
        assertEquals("1 Main Street", marker.title)
        assertEquals(LatLng(48.0, 2.0), map.camera())
        markerClick.onMarkerClick(marker)
        assertTrue(marker.isInfoWindowShown)
        // A point without an address gets an untitled marker, which shows no info window.
        ShadowAddressGeocoder.addresses = emptyList()
        // The second tap must replace the first marker, because single() would fail on two.
        map.tap(LatLng(49.0, 3.0))
        val untitled = map.markers().single()
        assertNull(untitled.title)
        markerClick.onMarkerClick(untitled)
        assertFalse(untitled.isInfoWindowShown)
    }

    /**
     * Opens the search popup menu and calls its click listener directly with the chosen item, then
     * returns the dialog that click shows.
     */
    private fun openSearch(map: GpsActivity, item: Int): Dialog {
        map.click(R.id.searchToolsImageButton)
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun searchByCoordinatesSelectsPointOrToastsTheError() {
        val map = startMap()
        val dialog = openSearch(map, R.id.searchByCoordinatesMenuItem)
        val input = dialog.findViewById<EditText>(R.id.latitudeEdittext)
        // Each invalid input must toast its message and leave the dialog open for another try.
        for ((text, error) in coordinateErrors) {
            input.setText(text)
            dialog.click(R.id.okButton)
            assertEquals(app.getString(error), toast())
            assertTrue(dialog.isShowing)
        }
        // A space after the comma is accepted; the point then becomes the only marker and the
        // dialog closes.
        input.setText("12.5, -3.25")
        dialog.click(R.id.okButton)
        assertFalse(dialog.isShowing)
        assertEquals(LatLng(12.5, -3.25), map.markers().single().position)
    }

    @Test
    fun searchByAddressSuggestsWhileTypingAndMovesTheMap() {
        val map = startMap()
        // Both addresses answer any text, so typing "Eiffel" should give two suggestions in list
        // order.
        ShadowAddressGeocoder.addresses = listOf(address("Eiffel Tower, Paris", 48.858, 2.294), address("Eiffel Street, Lyon", 45.7, 4.8))
        val dialog = openSearch(map, R.id.searchByAddressMenuItem)
        val field = dialog.findViewById<DelayAutoCompleteTextView>(R.id.geo_autocomplete)
        field.requestFocus()
        field.setText("Eiffel")
        // Advances Robolectric's clock past the field's typing delay so filtering can begin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750))
        // The suggestions are looked up on the filter's own thread.
        val deadline = System.nanoTime() + 5_000_000_000
        // Polls for up to 5 s of real time; each pass idles the looper so filter results posted
        // back to the main thread get delivered.
        while (field.adapter.count == 0 && System.nanoTime() < deadline) {
            Thread.sleep(10)
            idle()
        }
        assertEquals(listOf("Eiffel Tower, Paris", "Eiffel Street, Lyon"), (0 until field.adapter.count).map { field.adapter.getItem(it).toString() })
        // A tap on the second suggestion of the drop-down list.
        field.showDropDown()
        // mPopup is AutoCompleteTextView's private drop-down, reached by reflection to click a row
        // as a user would.
        val list = ReflectionHelpers.getField<ListPopupWindow>(field, "mPopup").listView!!
        // Clicking row 1 must copy its text into the field.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        assertEquals("Eiffel Street, Lyon", field.text.toString())

        // Search geocodes the field text again; the geocoder now returns only the Lyon address, so
        // the camera and the titled marker must follow it.
        ShadowAddressGeocoder.addresses = listOf(address("Eiffel Street, Lyon", 45.7, 4.8))
        dialog.click(R.id.searchButton)
        assertFalse(dialog.isShowing)
        assertEquals(LatLng(45.7, 4.8), map.camera())
        assertEquals("Eiffel Street, Lyon", map.markers().single().title)
    }

    @Test
    fun settingsButtonAndBackTwiceToExit() {
        val map = startMap()
        map.click(R.id.settingsImageView)
        assertEquals(SettingsActivity::class.java.name, shadowOf(map).nextStartedActivity.component!!.className)
        map.onBackPressed()
        // The first press only toasts and doesn't exit.
        assertEquals("Press again to exit", toast())
        // The window is 2 s of wall-clock time.
        Thread.sleep(2100)
        map.onBackPressed()
        // After the window has passed, the next press counts as a first press again, so the screen
        // stays open.
        assertFalse(map.isFinishing)
        map.onBackPressed()
        // A second press inside the window finishes the screen.
        assertTrue(map.isFinishing)
    }

    @Test
    fun pointsFromClipboardIconAndFavoritesAreSelected() {
        // A start intent carrying the two coordinate extras must select that point as the only
        // marker.
        val clipboard = startMap(Intent(app, GpsActivity::class.java).putExtra("pref_last_latitude", 35.0).putExtra("pref_last_longitude", 139.0))
        assertEquals(LatLng(35.0, 139.0), clipboard.markers().single().position)

        val map = startMap()
        map.click(R.id.favoritesButton)
        val request = shadowOf(map).nextStartedActivityForResult.intent
        // The favorites screen returns a FavoriteModel under "result", and its coordinates become
        // the selected point.
        shadowOf(map).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("result", FavoriteModel("Home", 51.5, -0.12, "today")))
        assertEquals(LatLng(51.5, -0.12), map.markers().single().position)
    }

    @Test
    fun routeTakesPointsSinceStartAndStartStopMockTheSelectedPoint() {
        val map = startMap()
        map.tap(LatLng(40.0, -3.0))
        map.click(R.id.routeButton)
        // One tapped point isn't enough for a route.
        assertEquals(app.getString(R.string.route_needs_two_points), toast())
        map.tap(LatLng(40.1, -3.1))
        map.click(R.id.routeButton)
        val route = shadowOf(app).nextStartedService
        assertEquals(AppService::class.java.name, route.component!!.className)
        // The route goes to AppService with both tapped points, in tap order.
        assertEquals(listOf(LatLng(40.0, -3.0), LatLng(40.1, -3.1)), route.getParcelableArrayListExtra<LatLng>(AppService.EXTRA_ROUTE_POINTS))

        map.click(R.id.startButton)
        assertEquals(FastToolsService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Start mocks the last selected point, 40.1, and starts the toolbar service.
        assertEquals(40.1, locationManager.getLastKnownLocation("gps")!!.latitude, 1e-9)
        ShadowToast.reset()
        map.click(R.id.routeButton)
        // No point has been tapped since Start, so the route again has fewer than two points.
        assertEquals(app.getString(R.string.route_needs_two_points), toast())
        map.click(R.id.stopButton)
        // Stop must remove every test provider.
        assertTrue(Shadow.extract<ShadowTestProviderLocationManager>(locationManager).testProviders.isEmpty())
    }

    @Test
    fun softBanBannerShowsDistanceColouredByTimeSinceLastMock() {
        Prefs.putBoolean("pref_show_softbaner1", true)
        val map = startMap()
        val banner = map.findViewById<TextView>(R.id.softBanTextView)
        // The banner stays hidden until a mock has started, even with its preference on.
        assertEquals(View.GONE, banner.visibility)
        map.tap(LatLng(40.0, -3.0))
        map.click(R.id.startButton)
        map.tap(LatLng(40.027, -3.0))
        assertEquals(View.VISIBLE, banner.visibility)
        // 0.027 degrees of latitude is about 0.027 × 111.2 km ≈ 3.00 km from the mocked point; red
        // because the mock has only just started.
        assertEquals(app.getString(R.string.softban_distance, "3.00 km"), banner.text.toString())
        assertEquals(Color.RED, banner.currentTextColor)
        // Up to 5 km, a move is safe 2 minutes after the last mock.
        Prefs.putLong("pref_last_mocked_time", System.currentTimeMillis() - 121_000)
        map.tap(LatLng(40.027, -3.0))
        // The same 3 km move is now green, because the last mock is 121 s old.
        assertEquals(Color.GREEN, banner.currentTextColor)
        // 1,200 km away, 2 minutes are too few.
        map.tap(LatLng(50.8, -3.0))
        assertEquals(Color.RED, banner.currentTextColor)
    }

    @Test
    fun teleportByCoordinatesMocksThePointOrToastsTheError() {
        val screen = Robolectric.buildActivity(SearchByCoordinatesActivity::class.java).setup().get()
        val input = screen.findViewById<EditText>(R.id.latitudeEdittext)
        // The standalone screen uses the same error table; each error toasts and the screen stays
        // open.
        for ((text, error) in coordinateErrors) {
            input.setText(text)
            screen.click(R.id.okButton)
            assertEquals(app.getString(error), toast())
            assertFalse(screen.isFinishing)
        }
        input.setText("48.85, 2.35")
        screen.click(R.id.okButton)
        // A valid entry mocks the network provider at that point and finishes the screen.
        assertEquals(2.35, locationManager.getLastKnownLocation("network")!!.longitude, 1e-9)
        assertTrue(screen.isFinishing)
    }

    private fun answerPermissionRequest(activity: Activity) =
        activity.fragmentManager.findFragmentByTag(PermissionRequester.FRAGMENT_TAG).onRequestPermissionsResult(42, arrayOf(), intArrayOf())
}
