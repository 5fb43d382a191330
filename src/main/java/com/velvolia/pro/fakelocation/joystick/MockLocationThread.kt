/*
 * Runs its own looper thread that registers a test provider under the network provider name and,
 * every 40 ms, pushes a Location built from the stored latitude, longitude and altitude
 * preferences. Speed and bearing are taken from FakeLocationApplication, which PositionMover sets,
 * and are zeroed after each push, so they appear only until the next joystick step. stopMocking()
 * relies on the handler created in start(), so start() must run first.
 */
package com.velvolia.pro.fakelocation.joystick

import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import com.pixplicity.easyprefs.library.Prefs
import com.velvolia.pro.fakelocation.FakeLocationApplication
import com.velvolia.pro.fakelocation.util.LocationProviders
import java.util.Random

class MockLocationThread: HandlerThread {
    private var handler: Handler? = null
    private var locationManager: LocationManager? = null
    private var listener: JoystickController? = null

    // Pushes the mocked location and reschedules itself every 40 ms.
    private val tickRunnable = object : Runnable {
        override fun run() {
            pushMockLocation()
            handler!!.postDelayed(this, 40)
        }
    }

    constructor(context: Context, listener: JoystickController? = null) : super("LocationThread") {
        this.listener = listener
        this.locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    @Synchronized override fun start() {
        super.start()
        try {
            // Altitude, speed and bearing support follow the preferences also read in
            // pushMockLocation. Any failure here is ignored, and the tick loop is started anyway.
            locationManager?.addTestProvider(LocationManager.NETWORK_PROVIDER, false, false, false, false, Prefs.getBoolean("is_use_real_altitude", false), Prefs.getBoolean("pref_is_support_speed", false), Prefs.getBoolean("pref_is_support_bearing", false), Criteria.POWER_LOW, Criteria.ACCURACY_FINE)
            val providerEnabled: Boolean? = locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            if (!providerEnabled!!) {
                locationManager?.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            }
        } catch (e: Exception) {
        }
        // The handler is built only after super.start(); getLooper waits until the thread's looper
        // exists.
        handler = Handler(looper)
        handler!!.post(tickRunnable)
    }

    fun stopMocking() {
        // Pending ticks are cleared before the looper quits, so no push runs after stopping.
        handler!!.removeCallbacksAndMessages(null)
        try {
            this.quit()
            this.interrupt()
        } catch (e: Exception) {
        }
        listener = null
        // Test providers are removed for each enabled provider LocationProviders lists. Each one
        // has its own try, so one failure does not skip the rest.
        for (providerName in LocationProviders.getProviders()) {
            try {
                val isProviderEnabled = locationManager?.isProviderEnabled(providerName)
                if (isProviderEnabled!!) {
                    val locationProvider = locationManager?.getProvider(providerName)
                    if (locationProvider != null) {
                        locationManager?.removeTestProvider(providerName)
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    fun pushMockLocation() {
        val location = Location("")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        location.latitude = Prefs.getDouble("pref_last_latitude", 0.0)
        location.longitude = Prefs.getDouble("pref_last_longitude", 0.0)
        // Accuracy is a random whole number of meters from 0 to 9.
        location.accuracy = Random().nextInt(10).toFloat()
        location.altitude = if (Prefs.getBoolean("is_use_real_altitude", false)) Prefs.getDouble("pref_real_altitude", 0.0) else 0.0
        if (Prefs.getBoolean("pref_is_support_speed", false)) {
            location.speed = FakeLocationApplication.getSpeedValue().toFloat()
        }
        if (Prefs.getBoolean("pref_is_support_bearing", false)) {
            location.bearing = FakeLocationApplication.getBearingValue().toFloat()
        }
        location.time = System.currentTimeMillis()
        // Zeroed after each push, so speed and bearing are only reported while PositionMover keeps
        // setting them.
        FakeLocationApplication.setSpeedValue(0.0)
        FakeLocationApplication.setBearingValue(0.0)
        try {
            location.provider = LocationManager.GPS_PROVIDER
            // makeComplete is looked up by reflection. If that or the push throws, the error is
            // logged and pref_last_mocked_time keeps its old value.
            Location::class.java.getMethod("makeComplete").invoke(location)
            locationManager?.setTestProviderLocation(LocationManager.NETWORK_PROVIDER, location)
            Prefs.putLong("pref_last_mocked_time", System.currentTimeMillis())
        } catch (e: Exception) {
            Log.e("Tag", e.localizedMessage)
        }
    }
}
