/*
 * Static helpers for maps and location: centering a GoogleMap on a point with fixed display
 * settings, choosing the newer of the GPS and network last-known fixes, reverse geocoding a point
 * to text, and fetching the ground elevation for a point from a web service into preferences.
 */
package com.velvolia.pro.fakelocation.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.StrictMode
import android.support.v4.app.ActivityCompat
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.pixplicity.easyprefs.library.Prefs
import com.velvolia.pro.fakelocation.networking.APIs
import io.reactivex.internal.operators.flowable.FlowableInternalHelper
import java.io.IOException
import java.util.Locale

object MapLocationHelper {

    fun moveCamera(latitude: Double?, longitude: Double?, map: GoogleMap?, context: Context) {
        try {
            // A null latitude or longitude gives a null target. The zoom comes from the map's
            // current camera, so a null map throws here, and the catch below logs it.
            val cameraPosition = CameraPosition.builder().target(if (latitude != null &&
                    longitude != null) LatLng(latitude, longitude) else null)
                    .zoom(map?.cameraPosition?.zoom!!).bearing(0f).tilt(0f).build()
            map?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), null)
            map?.isTrafficEnabled = false
            map?.uiSettings?.isZoomControlsEnabled = true
            map?.uiSettings?.isZoomGesturesEnabled = true
            map?.isIndoorEnabled = false

            // Either fine or coarse permission is enough to turn on the my-location layer.
            if (ActivityCompat.checkSelfPermission(
                            context,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map?.isMyLocationEnabled = true
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    // Returns last known location with check from both gps and network provider
    @JvmStatic
    fun getBestLastKnownLocation(locationManager: LocationManager?, context: Context): Location? {
        if (ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val gpsLocation = locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        val networkLocation = locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

        // Missing fixes count as time 0, and GPS wins only when strictly newer: GPS at 1000 and
        // network at 900 gives GPS, equal times give network, and both missing gives null.
        return if (((gpsLocation?.time) ?: 0) - (networkLocation?.time ?: 0) > 0) {
            gpsLocation
        } else {
            networkLocation
        }
    }

    @JvmStatic
    fun getAddressFromLocation(
            context: Context,
            latitude: Double,
            longitude: Double): String? {
        val locationAddress = StringBuilder()
        val geocoder = Geocoder(context, Locale.getDefault())
        try {
            val locationList = geocoder.getFromLocation(latitude, longitude, 1)
            // Only the first match is used; its first address line and country name are appended
            // with no separator between them.
            if (locationList != null && locationList.size > 0) {
                val address = locationList[0]
                locationAddress.append(address.getAddressLine(0))
                locationAddress.append(address.countryName)
                return locationAddress.toString()
            }
        } catch (e: IOException) {
            Log.e("Location Address Loader", "Unable connect to Geocoder", e)
        }
        // Null when the geocoder finds no match or fails with an IOException.
        return null
    }

    @JvmStatic
    fun updateRealAltitude(latLng: LatLng?) {
        if (Prefs.getBoolean("is_use_real_altitude", false)) {
            try {
                // The time is stamped before the request, so a failed lookup still starts the
                // five-minute wait that JoystickController checks.
                Prefs.putLong("pref_last_retrieved_altitude_time", System.currentTimeMillis())
                // The request below runs synchronously on the calling thread
                val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
                StrictMode.setThreadPolicy(policy)
                val service = FlowableInternalHelper().a(APIs::class.java)
                // The query is "latitude,longitude" and the first result's elevation is stored; an
                // empty result list throws, and the catch logs it.
                service.getRealAltitude("https://api.open-elevation.com/api/v1/lookup", latLng?.latitude.toString() + "," + latLng?.longitude).execute().body()?.results?.get(0)?.let {  Prefs.putDouble("pref_real_altitude", it.elevation) }
                System.out.println("Retrieved altitude")
            } catch (e: Exception) {
                Crashlytics.logException(e)
            }
        } else {
            // With the feature off, the stored altitude is reset to zero.
            Prefs.putDouble("pref_real_altitude", 0.0)
        }
    }
}
