/*
 * Drives a single on-screen joystick that nudges a stored fake position. start loads the stored
 * coordinates, starts the indirect or system-app thread when those preferences are set, and shows
 * the overlay with the circle or arrow layout. Each move rereads the stored point, shifts it by a
 * speed-scaled step and saves it through applyLocation. setContext must be called before start,
 * because start, the threads and the overlay all use that context.
 */
package com.velvolia.pro.fakelocation.joystick

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.pixplicity.easyprefs.library.Prefs
import com.velvolia.pro.fakelocation.FakeLocationApplication
import com.velvolia.pro.fakelocation.R
import com.velvolia.pro.fakelocation.mock.MockingLauncher
import com.velvolia.pro.fakelocation.util.MapLocationHelper

class JoystickController private constructor() : JoystickPresenter {

    private var joystick: JoystickOverlay? = null
    private var location: LocPoint? = null
    private var context: Context? = null
    private var indirectThread: MockLocationThread? = null

    fun setContext(context: Context) {
        this.context = context
    }

    fun start(){
        location = currentLocation
        if (Prefs.getBoolean("pref_is_indirect_mocking", false)) {
            // A new thread is made only when none exists or the last one has finished, so repeated
            // start calls never run two.
            if (indirectThread == null || !indirectThread!!.isAlive) {
                indirectThread = MockLocationThread(context!!.applicationContext, this)
                indirectThread!!.start()
            }
        }

        // The system-app thread is the mocking's own, shared with MockingLauncher, so that Stop
        // ends it.
        if (Prefs.getBoolean("is_system_app", false)) {
            if (FakeLocationApplication.systemAppThread == null || !FakeLocationApplication.systemAppThread!!.isAlive) {
                FakeLocationApplication.systemAppThread = SystemAppThread(context!!.applicationContext)
                FakeLocationApplication.systemAppThread!!.start()
            }
        }
        if (joystick == null) {
            joystick = JoystickOverlay(context!!)
            joystick!!.presenter = this
        }
        joystick!!.hide()
        joystick!!.show()
        val circleJoystickLayout = joystick?.findViewById<View>(R.id.joystickLayout)
        val arrowJoystickLayout = joystick?.findViewById<View>(R.id.joystickArrowLayout)
        // The circle layout is the default when the preference has never been set.
        if (Prefs.getBoolean("is_circle_joystick", true)){
            circleJoystickLayout?.visibility = View.VISIBLE
            arrowJoystickLayout?.visibility = View.GONE
        }
        else{
            circleJoystickLayout?.visibility = View.GONE
            arrowJoystickLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * Dropping the overlay reference makes the next start build a fresh one; the system-app thread
     * is not touched here.
     */
    fun stop() {
        if (indirectThread != null) {
            indirectThread!!.stopMocking()
            indirectThread = null
        }

        if (joystick != null) {
            joystick!!.hide()
            joystick = null
        }
    }

    private val currentLocation: LocPoint
        get() = LocPoint(Prefs.getDouble("pref_last_latitude", 0.0), Prefs.getDouble("pref_last_longitude", 0.0))

    override fun moveUp() {
        // Each step starts from the stored coordinates, not the cached point, so a position stored
        // by other code is the base. moveUp and moveDown change x, the latitude; moveLeft and moveRight change y.
        location = currentLocation
        location!!.x = location!!.x + stepSize
        applyLocation()
    }

    override fun moveDown() {
        location = currentLocation
        location!!.x = location!!.x - stepSize
        applyLocation()
    }

    override fun moveLeft() {
        location = currentLocation
        location!!.y = location!!.y - stepSize
        applyLocation()
    }

    override fun moveRight() {
        location = currentLocation
        location!!.y = location!!.y + stepSize
        applyLocation()
    }

    /**
     * Needs start or a move to have set location first; a null argument reloads the stored
     * coordinates and applies them unchanged.
     */
    override fun updateLocation(latLng: LatLng?) {
        if (latLng != null) {
            location!!.x = latLng.latitude
            location!!.y = latLng.longitude
        }
        else {
            location!!.x = Prefs.getDouble("pref_last_latitude", 0.0)
            location!!.y = Prefs.getDouble("pref_last_longitude", 0.0)
        }
        applyLocation()
    }


    override fun stopJoystick() {
        stop()
    }

    override fun fixLocation() {
        MockingLauncher.startLocationProviders(null, context)
    }

    /**
     * A speed setting of n scales the base step by n + 1: the default 1 gives 0.0001 degrees, and
     * 0 gives 0.00005.
     */
    private val stepSize: Double
        get() = step * (1 + Prefs.getInt("joystick_speed", 1)).toDouble()

    private fun applyLocation() {
        location?.let { Prefs.putDouble("pref_last_latitude", it.x) }
        location?.let { Prefs.putDouble("pref_last_longitude", it.y) }
        // The gap is 5*60*1000 = 300000 ms; with no stored fetch time the default is now, the gap
        // is about zero, and no lookup runs.
        if (Prefs.getBoolean("is_use_real_altitude", false) &&
            System.currentTimeMillis() - Prefs.getLong("pref_last_retrieved_altitude_time", System.currentTimeMillis()) > 5 * 60 * 1000) {
            MapLocationHelper.updateRealAltitude(LatLng(location!!.x, location!!.y))
        }
        // In indirect or system-app mode only the stored point changes here; providers are
        // restarted only in direct mode.
        if (Prefs.getBoolean("pref_is_indirect_mocking", false)) {
            return
        }
        if (Prefs.getBoolean("is_system_app", false)){
            return
        }
        MockingLauncher.startLocationProviders(null, context)
    }

    companion object {
        private var step: Double = 0.00005

        @SuppressLint("StaticFieldLeak")
        private val instance: JoystickController? = JoystickController()

        /**
         * instance is built when the companion initializes, so every call returns that one object,
         * which keeps the context given to setContext.
         */
        fun getInstance(): JoystickController {
            return instance ?: JoystickController()
        }
    }
}
