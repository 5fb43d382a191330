/*
 * Lets the user type a "latitude,longitude" pair, checks it, saves it as the last chosen position
 * and can restart the location providers before the window closes. onCreate wires the OK and
 * Cancel buttons. Both buttons hide the keyboard and end through closeSafely, which calls the
 * overridden finish. The companion helpers take the activity instance so the click lambdas can
 * reach its private closing logic.
 */
package com.velvolia.pro.fakelocation.views.activity

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.google.android.gms.maps.model.LatLng
import com.pixplicity.easyprefs.library.Prefs
import com.velvolia.pro.fakelocation.R
import com.velvolia.pro.fakelocation.mock.MockingLauncher
import com.velvolia.pro.fakelocation.util.AppUtils
import com.velvolia.pro.fakelocation.util.MapLocationHelper

class SearchByCoordinatesActivity: Activity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Screenshot blocking is opt-in through a preference that defaults to off.
        if(Prefs.getBoolean("is_secure_from_screenshots", false))
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.joystick_search_layout)
        // Touching outside the window does not close it, so only the buttons or Back can end the
        // activity.
        setFinishOnTouchOutside(false)
        findViewById<Button>(R.id.okButton)?.setOnClickListener {
            val coordinatesEditText = findViewById<EditText>(R.id.latitudeEdittext)
            // Spaces are removed first, so "12.5, 30.1" becomes "12.5,30.1" before the split.
            val coordinateString = coordinatesEditText.text.toString().replace(" ", "")
            if(coordinateString.isEmpty())
            {
                Toast.makeText(this, resources.getString(R.string.please_input_coordinates), Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            val coordinateParts = coordinateString.split(",")
            // Exactly one comma is accepted: "12.5" gives one part and "1,2,3" gives three, and
            // both are rejected.
            if(coordinateParts.size!=2)
            {
                Toast.makeText(this, resources.getString(R.string.please_input_valid_coordinates), Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // Each part is only checked for numeric form here; this code does not check the
            // latitude or longitude range.
            if(!AppUtils.isNumeric(coordinateParts[0]))
            {
                Toast.makeText(this, resources.getString(R.string.invalid_latitude), Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            if(!AppUtils.isNumeric(coordinateParts[1]))
            {
                Toast.makeText(this, resources.getString(R.string.invalid_longitude), Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            try
            {
                Prefs.putDouble("pref_last_latitude", coordinateParts[0].toDouble())
                Prefs.putDouble("pref_last_longitude", coordinateParts[1].toDouble())
                MapLocationHelper.updateRealAltitude(LatLng(coordinateParts[0].toDouble(), coordinateParts[1].toDouble()))
                resetMockProvider(this@SearchByCoordinatesActivity)
            }
            catch (ignored: Exception)
            {
            }
            AppUtils.hideKeyboard(this@SearchByCoordinatesActivity)
            closeActivity(this@SearchByCoordinatesActivity)
        }
        findViewById<Button>(R.id.cancelButton).setOnClickListener {
            AppUtils.hideKeyboard(this@SearchByCoordinatesActivity)
            closeActivity(this@SearchByCoordinatesActivity) }
    }

    override fun onBackPressed() {
        closeSafely()
    }

    override fun finish() {
        // On API 21 and later, finishAndRemoveTask also takes the task out of the recent-apps
        // list.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            super.finishAndRemoveTask()
        else
            super.finish()
    }

    /**
     * A failure inside finish is reported to Crashlytics instead of crashing the app.
     */
    private fun closeSafely()
    {
        try {
            finish()
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    companion object
    {
        private fun closeActivity(activity: SearchByCoordinatesActivity)
        {
            activity.closeSafely()
        }

        // Restarts the location providers only when mocking runs neither indirectly nor as a system app
        private fun resetMockProvider(activity: SearchByCoordinatesActivity)
        {
            if(Prefs.getBoolean("pref_is_indirect_mocking", false) || Prefs.getBoolean("is_system_app", false))
                return
            MockingLauncher.startLocationProviders(null, activity)
        }
    }
}
