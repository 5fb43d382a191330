/*
 * Settings screen where each option is a checkbox bound to one boolean preference. Each box starts
 * from the stored value, which defaults to false, and writes every change back. Tapping the row
 * around a box flips it and writes the value again. The Play Services row holds no setting. It
 * opens either the repair screen or the system settings for Play Services, depending on the remote
 * config map and the app's install state.
 */
package com.velvolia.pro.fakelocation.views.activity

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.LinearLayout

import com.velvolia.pro.fakelocation.FakeLocationApplication
import com.velvolia.pro.fakelocation.R
import com.velvolia.pro.fakelocation.util.AppUtils
import com.pixplicity.easyprefs.library.Prefs

class GamingSettingsActivity : BaseDrawerActivity() {

    override val layoutId: Int get() {
        return R.layout.activity_gaming_settings
    }

    /**
     * Stateless listener that stores the checkbox state under "is_secure_from_screenshots". A
     * single shared instance is used.
     */
    internal class HideScreenshotsListener : CompoundButton.OnCheckedChangeListener {

        override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
            Prefs.putBoolean("is_secure_from_screenshots", isChecked)
        }

        companion object {

            val instance = HideScreenshotsListener()
        }
    }

    override fun initViews() {
        showInterstitialAd(true)

        val backButton = backButton
        if (backButton != null) {
            backButton.visibility = View.VISIBLE
        }

        if (titleTextView != null) {
            titleTextView!!.setText(R.string.gaming_security_settings)
        }

        val settingsImageView = findViewById<ImageButton>(R.id.settingsImageView)
        settingsImageView?.visibility = View.INVISIBLE

        val hideScreenshotsCheckbox = findViewById<CheckBox>(R.id.hideScreenshotsCheckbox)
        // The stored value is loaded before the listener is attached, so this first assignment
        // writes nothing back.
        hideScreenshotsCheckbox.isChecked = Prefs.getBoolean("is_secure_from_screenshots", false)

        hideScreenshotsCheckbox.setOnCheckedChangeListener(HideScreenshotsListener.instance)

        val activity = this
        val hideScreenshotsLinearLayout = findViewById<LinearLayout>(R.id.hideScreenshotsLayout)
        hideScreenshotsLinearLayout.setOnClickListener {
            // Setting isChecked fires the checkbox's own listener, which already stores the new
            // value. The put below then writes the same value a second time, so both places must
            // use the same key.
            hideScreenshotsCheckbox.isChecked = !hideScreenshotsCheckbox.isChecked

            Prefs.putBoolean("is_secure_from_screenshots", hideScreenshotsCheckbox.isChecked)
        }
        val softbanCheckbox = findViewById<CheckBox>(R.id.softbanCheckbox)
        // Stored under "pref_show_softbaner1" with a default of false. The row handler below
        // writes the same key.
        softbanCheckbox.isChecked = Prefs.getBoolean("pref_show_softbaner1", false)

        softbanCheckbox.setOnCheckedChangeListener { _, checked -> Prefs.putBoolean("pref_show_softbaner1", checked) }

        val softbanLayout = findViewById<LinearLayout>(R.id.softbanLayout)
        softbanLayout.setOnClickListener {
            softbanCheckbox.isChecked = !softbanCheckbox.isChecked

            Prefs.putBoolean("pref_show_softbaner1", softbanCheckbox.isChecked)
        }

        val realAltitudeCheckbox = findViewById<CheckBox>(R.id.realAltitudeCheckbox)
        // Same pattern as the rows above: the box is loaded from the key, its listener writes the
        // key, and a row tap flips the box and writes again.
        realAltitudeCheckbox.isChecked = Prefs.getBoolean("is_use_real_altitude", false)

        realAltitudeCheckbox.setOnCheckedChangeListener { _, checked -> Prefs.putBoolean("is_use_real_altitude", checked) }

        val realAltitudeLayout = findViewById<LinearLayout>(R.id.realAltitudeLayout)
        realAltitudeLayout.setOnClickListener {
            realAltitudeCheckbox.isChecked = !realAltitudeCheckbox.isChecked

            Prefs.putBoolean("is_use_real_altitude", realAltitudeCheckbox.isChecked)
        }

        val realBearingCheckbox = findViewById<CheckBox>(R.id.realBearingCheckbox)
        realBearingCheckbox.isChecked = Prefs.getBoolean("pref_is_support_bearing", false)

        realBearingCheckbox.setOnCheckedChangeListener { _, checked -> Prefs.putBoolean("pref_is_support_bearing", checked) }

        val realBearingLayout = findViewById<LinearLayout>(R.id.realBearingLayout)
        realBearingLayout.setOnClickListener {
            realBearingCheckbox.isChecked = !realBearingCheckbox.isChecked

            Prefs.putBoolean("pref_is_support_bearing", realBearingCheckbox.isChecked)
        }

        val realSpeedCheckbox = findViewById<CheckBox>(R.id.realSpeedCheckbox)
        realSpeedCheckbox.isChecked = Prefs.getBoolean("pref_is_support_speed", false)

        realSpeedCheckbox.setOnCheckedChangeListener { _, checked -> Prefs.putBoolean("pref_is_support_speed", checked) }

        val realSpeedLayout = findViewById<LinearLayout>(R.id.realSpeedLayout)
        realSpeedLayout.setOnClickListener {
            realSpeedCheckbox.isChecked = !realSpeedCheckbox.isChecked

            Prefs.putBoolean("pref_is_support_speed", realSpeedCheckbox.isChecked)
        }

        val removePlayServicesLayout = findViewById<LinearLayout>(R.id.removePlayServicesLayout)
        removePlayServicesLayout.setOnClickListener {
            // True when the app is installed as a system app or as an update to one, read from the
            // applicationInfo flags.
            val isSystemApp = activity.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 || activity.applicationInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
            val map = FakeLocationApplication.configMap
            // The repair screen opens only when all of these hold: the config map is loaded and
            // its "isShowTutorial" entry is the Boolean true, the app is not a system app by flags
            // or by preference, indirect mocking is off, and AppUtils reports Play Services as up
            // to date. A null map or a non-Boolean entry fails the check. For example,
            // isShowTutorial=true with pref_is_indirect_mocking=true falls through to
            // openPlayServicesSettings.
            if (map != null && map["isShowTutorial"] as? Boolean == true && !isSystemApp && !Prefs.getBoolean("pref_is_indirect_mocking", false) && !Prefs.getBoolean("is_system_app", false) && AppUtils.isGooglePlayServicesUpToDate(activity)) {
                startActivity(Intent(activity, RepairPlayServicesActivity::class.java))
            } else {
                AppUtils.openPlayServicesSettings(activity)
            }
        }
    }

}
