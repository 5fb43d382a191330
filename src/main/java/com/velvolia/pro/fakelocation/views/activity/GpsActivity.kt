/*
 * Keeps the selected point and the list of points selected since the last Start, and sends every
 * way of selecting through selectPoint: map tap, search listener, favorites result and coordinates
 * from the launching intent. selectPoint records the point, redraws the single marker and the
 * camera, and refreshes the softban banner, so all selection paths behave alike. Start hands the
 * point to the mocking launcher and clears the route list; the route button sends a copy of that
 * list to AppService. Map calls allow for a null map, and onMapReady redraws a point chosen before
 * the map existed.
 */
package com.velvolia.pro.fakelocation.views.activity

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.pixplicity.easyprefs.library.Prefs
import com.velvolia.pro.fakelocation.AppService
import com.velvolia.pro.fakelocation.R
import com.velvolia.pro.fakelocation.db.favorite.model.FavoriteModel
import com.velvolia.pro.fakelocation.mock.MockingLauncher
import com.velvolia.pro.fakelocation.util.AppUtils
import com.velvolia.pro.fakelocation.util.MapLocationHelper
import java.util.Locale

/**
 * The main map screen: select a point (map tap, address or coordinates search, clipboard icon,
 * favorites), start or stop mocking there, or step through the points selected since the last
 * start as a route.
 */
class GpsActivity : LocationMapActivity() {

    /**
     * The point Start mocks: the last one selected.
     */
    private var selectedPoint: LatLng? = null

    /**
     * Points selected since the last Start, in order.
     */
    private val routePoints = ArrayList<LatLng>()

    private var softBanTextView: TextView? = null
    /**
     * Captured before any colouring, so the banner can go back to its layout colours when no time
     * colour applies.
     */
    private var softBanDefaultColors: ColorStateList? = null

    override val layoutId: Int
        get() = R.layout.activity_gps

    override fun initViews() {
        super.initViews()

        softBanTextView = findViewById(R.id.softBanTextView)
        softBanDefaultColors = softBanTextView?.textColors

        // Search results from the base screen reach selectPoint through this listener.
        listener = CoordinatesSelectionListener(this)

        findViewById<Button>(R.id.startButton)?.setOnClickListener {
            selectedPoint?.let { MapLocationHelper.updateRealAltitude(it) }
            MockingLauncher.startMocking(selectedPoint, this)
            // Clearing after starting means the next route begins with points picked after this
            // Start. selectedPoint is kept, so pressing Start again mocks the same point.
            routePoints.clear()
            updateSoftBanBanner()
        }
        findViewById<Button>(R.id.stopButton)?.setOnClickListener {
            MockingLauncher.stopMocking(this)
        }
        findViewById<Button>(R.id.favoritesButton)?.setOnClickListener {
            startActivityForResult(Intent(this, FavoritesActivity::class.java), FAVORITE_REQUEST_CODE)
        }
        findViewById<Button>(R.id.routeButton)?.setOnClickListener {
            showRoute()
        }

        // The clipboard icon opens this screen with the copied coordinates.
        val extras = intent?.extras
        // The safe casts give null for a missing extra or one that is not a Double, so both must
        // be doubles for the point to be selected. Otherwise the banner is only refreshed, which
        // hides it because no point is set yet.
        val latitude = extras?.get("pref_last_latitude") as? Double
        val longitude = extras?.get("pref_last_longitude") as? Double
        if (latitude != null && longitude != null) {
            selectPoint(LatLng(latitude, longitude))
        } else {
            updateSoftBanBanner()
        }
    }

    override fun onResume() {
        super.onResume()
        // The banner setting may have changed in the gaming settings.
        updateSoftBanBanner()
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        super.onMapReady(googleMap)
        // A point selected before the map was ready is drawn now.
        if (selectedPoint != null) {
            showSelectedPoint()
        }
    }

    override fun onMapClick(point: LatLng) {
        selectPoint(point)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // This request code is handled here and not passed to the base screen, whether or not a
        // favorite was picked.
        if (requestCode == FAVORITE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing or wrongly typed result, or a favorite without latitude or longitude,
                // selects nothing.
                val favorite = data?.getSerializableExtra("result") as? FavoriteModel
                val latitude = favorite?.latitude
                val longitude = favorite?.longitude
                if (latitude != null && longitude != null) {
                    selectPoint(LatLng(latitude, longitude))
                }
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun selectPoint(point: LatLng) {
        selectedPoint = point
        // Every selection is appended, so a point tapped twice appears twice in the route.
        routePoints.add(point)
        showSelectedPoint()
        updateSoftBanBanner()
    }

    /**
     * One marker, titled with the point's address, and the camera on it.
     */
    private fun showSelectedPoint() {
        // Before the map is ready, map is null: the clear and marker calls are skipped and
        // onMapReady draws the point later. Clearing first leaves one marker, for the latest
        // point.
        val point = selectedPoint ?: return
        val address = AppUtils.getAddressFromLatLng(point, this)
        map?.clear()
        map?.addMarker(MarkerOptions().position(point).title(address))
        MapLocationHelper.moveCamera(point.latitude, point.longitude, map, this)
    }

    /**
     * Two or more points go to AppService, which shows the route controller.
     */
    private fun showRoute() {
        // Example: right after Start the list is empty; two taps make size 2 and the route is
        // sent, while one tap only shows the message.
        if (routePoints.size < 2) {
            Toast.makeText(this, getString(R.string.route_needs_two_points), Toast.LENGTH_LONG).show()
            return
        }
        val intent = Intent(this, AppService::class.java)
        intent.putExtra("start_manual_routes", true)
        // A copy is sent, so later selections cannot change the list handed to the service.
        intent.putParcelableArrayListExtra(AppService.EXTRA_ROUTE_POINTS, ArrayList(routePoints))
        ContextCompat.startForegroundService(this, intent)
    }

    /**
     * With the softban banner on and a point selected, shows the distance from the last mocked
     * point, coloured by whether enough time has passed to move that far.
     */
    private fun updateSoftBanBanner() {
        val banner = softBanTextView ?: return
        val point = selectedPoint
        // The banner hides when no point is selected or the preference is off, and the preference
        // is off by default.
        if (point == null || !Prefs.getBoolean("pref_show_softbaner1", false)) {
            banner.visibility = View.GONE
            return
        }
        val distance = AppUtils.getDistanceFromLastLocation(point)
        banner.text = getString(R.string.softban_distance, formatDistance(distance))
        val color = AppUtils.getMockedTimeColor(distance)
        val defaultColors = softBanDefaultColors
        // A colour of 0 means no colour was given.
        if (color != 0) {
            banner.setTextColor(color)
        } else if (defaultColors != null) {
            // No colour: nothing mocked yet or no distance.
            banner.setTextColor(defaultColors)
        }
        banner.visibility = View.VISIBLE
    }

    private fun formatDistance(meters: Float): String {
        // Example: 850.4 gives "850 m" and 1234 gives "1.23 km"; the default locale may use a
        // comma as the decimal mark.
        return if (meters < 1000) {
            String.format(Locale.getDefault(), "%.0f m", meters)
        } else {
            String.format(Locale.getDefault(), "%.2f km", meters / 1000)
        }
    }

    private class CoordinatesSelectionListener(private val activity: GpsActivity) :
        LocationMapActivity.LatLngSelectionListener {
        /**
         * Null results are dropped, so a failed search leaves the current selection as it is.
         */
        override fun onLatLngSelected(latLng: LatLng?) {
            if (latLng != null) {
                activity.selectPoint(latLng)
            }
        }
    }

    companion object {
        /**
         * Tells the favorites result apart from results the base screen handles.
         */
        private const val FAVORITE_REQUEST_CODE = 5821
    }
}
