/*
 * Tests the favorites flow across the quick-pick screen, the full list, the map's marker info
 * window and the storage option in Settings. Favorites are written and read back through
 * FavoriteRepository, so the database is the state shared between screens. Results between screens
 * are carried by hand: the test takes the map's started-for-result intent, builds the target
 * activity from it and hands its result back to the map. The geocoder is shadowed so that every
 * point resolves to the same street. This gives markers a title and lets two different points
 * share one address.
 */
package com.velvolia.pro.fakelocation

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.pixplicity.easyprefs.library.Prefs
import com.runtime.permissions.PermissionRequester
import com.velvolia.pro.fakelocation.db.favorite.FavoriteRepository
import com.velvolia.pro.fakelocation.db.favorite.model.FavoriteModel
import com.velvolia.pro.fakelocation.views.activity.FastFavoritesActivity
import com.velvolia.pro.fakelocation.views.activity.FavoritesActivity
import com.velvolia.pro.fakelocation.views.activity.GpsActivity
import com.velvolia.pro.fakelocation.views.activity.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FavoritesTest.OneStreetGeocoder::class])
class FavoritesTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The device's geocoder: every point is on one street, so map markers get a title (an address). */
    @Implements(Geocoder::class)
    class OneStreetGeocoder {
        // Replaces Geocoder.getFromLocation while the shadow is active. It ignores maxResults and
        // returns one address that carries the asked point, with STREET as its only address line.
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.US).apply { setAddressLine(0, STREET); this.latitude = latitude; this.longitude = longitude })

        companion object {
            const val STREET = "1 Rue de Rivoli, Paris"
        }
    }

    /**
     * Runs the tasks posted to the main looper, so that work the screens post, such as reloading a
     * list, has finished before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Stores a favorite through a fresh repository, where the screens will find it; the fourth
     * argument is always the same fixed string.
     */
    private fun addFavorite(address: String, lat: Double, lng: Double) =
        FavoriteRepository().addFavorite(FavoriteModel(address, lat, lng, "today"))

    private fun startMap(): GpsActivity {
        // Location permissions are granted before setup so the map starts as if the user had
        // already allowed them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val map = Robolectric.buildActivity(GpsActivity::class.java).setup().get()
        idle()
        return map
    }

    /**
     * Builds an activity from an intent captured from another screen, which is how hand-offs
     * between screens are exercised without a real task stack.
     */
    private fun <T : Activity> startFromIntent(type: Class<T>, intent: android.content.Intent): T {
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        idle()
        return activity
    }

    @Test
    fun fastFavoritesMocksThePickedOneAndClosesWithoutAny() {
        // With an empty database the quick-pick screen shows a toast and finishes without offering
        // a list.
        val empty = Robolectric.buildActivity(FastFavoritesActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.no_favorites), ShadowToast.getTextOfLatestToast())
        assertTrue(empty.isFinishing)

        addFavorite("Eiffel Tower", 48.8584, 2.2945)
        addFavorite("Louvre", 48.8606, 2.3376)
        val fast = Robolectric.buildActivity(FastFavoritesActivity::class.java).setup().get()
        idle()
        val list = fast.findViewById<ListView>(R.id.favoritesListView)
        assertEquals(2, list.adapter.count)
        // Position 1 is the second favorite added. Picking it must mock that point on both the gps
        // and network providers and then close the screen.
        assertTrue(shadowOf(list).performItemClick(1))
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (provider in listOf("gps", "network")) {
            assertEquals(48.8606, manager.getLastKnownLocation(provider)!!.latitude, 1e-9)
            assertEquals(2.3376, manager.getLastKnownLocation(provider)!!.longitude, 1e-9)
        }
        assertTrue(fast.isFinishing)
    }

    @Test
    fun favoritesListEditsCopiesDeletesAndReturnsThePickToTheMap() {
        addFavorite("Eiffel Tower", 48.8584, 2.2945)
        addFavorite("Louvre", 48.8606, 2.3376)
        val map = startMap()
        map.findViewById<Button>(R.id.favoritesButton).performClick()
        // Robolectric does not launch the requested screen. The request is taken from the map and
        // used both to build FavoritesActivity and later to return its result.
        val request = shadowOf(map).nextStartedActivityForResult
        val favorites = startFromIntent(FavoritesActivity::class.java, request.intent)
        val list = favorites.findViewById<ListView>(R.id.favoritesListView)
        // Reads laid-out rows, so after a change the looper must be idled before the rows show the
        // new text.
        fun row(i: Int) = list.getChildAt(i)
        assertEquals("Eiffel Tower", row(0).findViewById<TextView>(R.id.addressTextView).text.toString())
        assertEquals("48.8584, 2.2945", row(0).findViewById<TextView>(R.id.latLongTextView).text.toString())

        // Edit: an empty address is refused and the dialog stays; a new one is stored.
        row(0).findViewById<ImageView>(R.id.editImageView).performClick()
        val edit = ShadowDialog.getLatestDialog()
        val input = edit.findViewById<EditText>(R.id.inputEdittext)
        assertEquals("Eiffel Tower", input.text.toString())
        input.setText("")
        edit.findViewById<Button>(R.id.okButton).performClick()
        assertTrue(edit.isShowing)
        input.setText("Tour Eiffel")
        edit.findViewById<Button>(R.id.okButton).performClick()
        assertFalse(edit.isShowing)
        idle()
        assertEquals("Tour Eiffel", row(0).findViewById<TextView>(R.id.addressTextView).text.toString())
        // Checks that the rename reached the database, not just the row, and that it kept the
        // original order.
        assertEquals(listOf("Tour Eiffel", "Louvre"), FavoriteRepository().getAllFavorites().map { it.address })

        // Copy puts "lat, lng" on the clipboard.
        row(1).findViewById<ImageView>(R.id.copyImageView).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("48.8606, 2.3376", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(app.getString(R.string.coordinates_copied), ShadowToast.getTextOfLatestToast())

        // Delete asks first: cancel keeps the favorite, OK removes it from the list and the database.
        row(0).findViewById<ImageView>(R.id.deleteImageView).performClick()
        // Declared with var because each delete tap opens a new dialog; the cancelled one is not
        // reused.
        var confirm = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.message_delete), confirm.findViewById<TextView>(R.id.messageTextView).text.toString())
        confirm.findViewById<Button>(R.id.cancelButton).performClick()
        assertEquals(2, FavoriteRepository().getAllFavorites().size)
        row(0).findViewById<ImageView>(R.id.deleteImageView).performClick()
        confirm = ShadowDialog.getLatestDialog()
        confirm.findViewById<Button>(R.id.okButton).performClick()
        idle()
        assertEquals(listOf("Louvre"), FavoriteRepository().getAllFavorites().map { it.address })
        // The adapter count confirms that the list was reloaded after the database delete.
        assertEquals(1, list.adapter.count)

        // Picking the remaining favorite returns it, and the map selects it.
        assertTrue(shadowOf(list).performItemClick(0))
        assertTrue(favorites.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(favorites).resultCode)
        // Hands the picked favorite back to the map as onActivityResult would, with the captured
        // request. The map then centers its camera on that point.
        shadowOf(map).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(favorites).resultIntent)
        assertEquals(LatLng(48.8606, 2.3376), map.map!!.cameraPosition.target)
    }

    @Test
    fun starInTheMarkerInfoWindowAddsAndRemovesTheFavoriteByAddress() {
        val map = startMap()
        @Suppress("UNCHECKED_CAST")
        fun tapAndOpenInfoWindow(point: LatLng): ImageView {
            map.onMapClick(point)
            // Reads the map's private markers field by reflection. single() asserts that each tap
            // leaves exactly one marker, so a new tap replaces the old one.
            val marker = (GoogleMap::class.java.getDeclaredField("markers").apply { isAccessible = true }
                .get(map.map) as List<Marker>).single()
            assertEquals(OneStreetGeocoder.STREET, marker.title)
            map.onMarkerClick(marker)
            // The info window's star view is kept in the marker's tag; clicking it toggles the
            // favorite.
            return marker.tag as ImageView
        }
        var star = tapAndOpenInfoWindow(LatLng(48.8556, 2.3601))
        // The drawable's resource id shows the state: ic_favorite means not saved,
        // ic_favorite_selected means saved.
        assertEquals(R.drawable.ic_favorite, shadowOf(star.drawable).createdFromResId)
        star.performClick()
        // The star saves the geocoded address together with the exact tapped coordinates.
        val stored = FavoriteRepository().getAllFavorites().single()
        assertEquals(OneStreetGeocoder.STREET, stored.address)
        assertEquals(48.8556, stored.latitude!!, 1e-9)
        assertEquals(2.3601, stored.longitude!!, 1e-9)
        assertEquals(R.drawable.ic_favorite_selected, shadowOf(star.drawable).createdFromResId)
        // The database is the app's own.
        assertTrue(app.getDatabasePath("dbFakeLocationGPS").exists())

        // Another point with the same address is that favorite already; the star removes it.
        star = tapAndOpenInfoWindow(LatLng(48.8560, 2.3610))
        // Different coordinates still show the star selected, which shows that the lookup is by
        // address.
        assertEquals(R.drawable.ic_favorite_selected, shadowOf(star.drawable).createdFromResId)
        star.performClick()
        assertTrue(FavoriteRepository().getAllFavorites().isEmpty())
        assertEquals(R.drawable.ic_favorite, shadowOf(star.drawable).createdFromResId)

        // Favorites saved on storage from Settings over the map: the star writes there, and the
        // Favorites list shows it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.saveDbOnStorageLayout).performClick()
        // Robolectric does not deliver permission results, so each pending request fragment is
        // answered directly. The storage permissions were granted above, and these empty arrays
        // still lead to the preference being set.
        for (f in settings.fragmentManager.fragments.filterIsInstance<PermissionRequester.RequestFragment>()) {
            f.onRequestPermissionsResult(42, arrayOf(), intArrayOf())
        }
        idle()
        assertTrue(Prefs.getBoolean("pref_is_save_db_on_storage", false))
        // Tapping a point and its star again now also writes the database file under external
        // storage, which the last assertion checks.
        tapAndOpenInfoWindow(LatLng(48.8556, 2.3601)).performClick()
        map.findViewById<Button>(R.id.favoritesButton).performClick()
        val favorites = startFromIntent(FavoritesActivity::class.java, shadowOf(map).nextStartedActivityForResult.intent)
        assertEquals(1, favorites.findViewById<ListView>(R.id.favoritesListView).adapter.count)
        assertTrue(File(Environment.getExternalStorageDirectory(), "FakeLocationExport/dbFakeLocationGPS").exists())
    }
}
