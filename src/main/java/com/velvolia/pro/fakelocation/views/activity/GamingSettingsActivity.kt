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

    internal class HideScreenshotsListener : CompoundButton.OnCheckedChangeListener {

        override fun onCheckedChanged(button: CompoundButton?, z: Boolean) {
            Prefs.putBoolean("is_secure_from_screenshots", z)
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

        val settingsImageView = findViewById<View>(R.id.settingsImageView) as ImageButton?
        settingsImageView?.visibility = View.INVISIBLE

        val hideScreenshotsCheckbox = findViewById<View>(R.id.hideScreenshotsCheckbox) as CheckBox
        hideScreenshotsCheckbox.isChecked = Prefs.getBoolean("is_secure_from_screenshots", false)

        val hideScreenshotsCheckbox2 = findViewById<View>(R.id.hideScreenshotsCheckbox) as CheckBox
        hideScreenshotsCheckbox2.setOnCheckedChangeListener(HideScreenshotsListener.instance)

        val activity = this
        val hideScreenshotsLinearLayout = findViewById<View>(R.id.hideScreenshotsLayout) as LinearLayout
        hideScreenshotsLinearLayout.setOnClickListener {
            val hideScreenshotsCheckbox = findViewById<View>(R.id.hideScreenshotsCheckbox) as CheckBox
            hideScreenshotsCheckbox.isChecked = !(findViewById<View>(R.id.hideScreenshotsCheckbox) as CheckBox).isChecked

            Prefs.putBoolean("is_secure_from_screenshots", (findViewById<View>(R.id.hideScreenshotsCheckbox) as CheckBox).isChecked)
        }
        val softbanCheckbox = findViewById<View>(R.id.softbanCheckbox) as CheckBox
        softbanCheckbox.isChecked = Prefs.getBoolean("pref_show_softbaner1", false)

        val softbanCheckbox2 = findViewById<View>(R.id.softbanCheckbox) as CheckBox
        softbanCheckbox2.setOnCheckedChangeListener { _, checked -> Prefs.putBoolean("pref_show_softbaner1", checked) }

        val softbanLayout = findViewById<View>(R.id.softbanLayout) as LinearLayout
        softbanLayout.setOnClickListener {
            val softbanCheckbox = findViewById<View>(R.id.softbanCheckbox) as CheckBox
            softbanCheckbox.isChecked = !(findViewById<View>(R.id.softbanCheckbox) as CheckBox).isChecked

            Prefs.putBoolean("pref_show_softbaner1", (findViewById<View>(R.id.softbanCheckbox) as CheckBox).isChecked)
        }

        val realAltitudeCheckbox = findViewById<View>(R.id.realAltitudeCheckbox) as CheckBox
        realAltitudeCheckbox.isChecked = Prefs.getBoolean("is_use_real_altitude", false)

        val realAltitudeCheckbox2 = findViewById<View>(R.id.realAltitudeCheckbox) as CheckBox
        realAltitudeCheckbox2.setOnCheckedChangeListener { _, checked -> Prefs.putBoolean("is_use_real_altitude", checked) }

        val realAltitudeLayout = findViewById<View>(R.id.realAltitudeLayout) as LinearLayout
        realAltitudeLayout.setOnClickListener {
            val realAltitudeCheckboxView = findViewById<View>(R.id.realAltitudeCheckbox) as CheckBox
            realAltitudeCheckboxView.isChecked = !(findViewById<View>(R.id.realAltitudeCheckbox) as CheckBox).isChecked

            Prefs.putBoolean("is_use_real_altitude", (findViewById<View>(R.id.realAltitudeCheckbox) as CheckBox).isChecked)
        }

        val realBearingCheckbox = findViewById<View>(R.id.realBearingCheckbox) as CheckBox
        realBearingCheckbox.isChecked = Prefs.getBoolean("pref_is_support_bearing", false)

        val realBearingCheckbox2 = findViewById<View>(R.id.realBearingCheckbox) as CheckBox
        realBearingCheckbox2.setOnCheckedChangeListener { _, checked -> Prefs.putBoolean("pref_is_support_bearing", checked) }

        val realBearingLayout = findViewById<View>(R.id.realBearingLayout) as LinearLayout
        realBearingLayout.setOnClickListener {
            val realBearingCheckboxView = findViewById<View>(R.id.realBearingCheckbox) as CheckBox
            realBearingCheckboxView.isChecked = !(findViewById<View>(R.id.realBearingCheckbox) as CheckBox).isChecked

            Prefs.putBoolean("pref_is_support_bearing", (findViewById<View>(R.id.realBearingCheckbox) as CheckBox).isChecked)
        }

        val realSpeedCheckbox = findViewById<View>(R.id.realSpeedCheckbox) as CheckBox
        realSpeedCheckbox.isChecked = Prefs.getBoolean("pref_is_support_speed", false)

        val realSpeedCheckbox2 = findViewById<View>(R.id.realSpeedCheckbox) as CheckBox
        realSpeedCheckbox2.setOnCheckedChangeListener { _, checked -> Prefs.putBoolean("pref_is_support_speed", checked) }

        val realBearingLayout2 = findViewById<View>(R.id.realSpeedLayout) as LinearLayout
        realBearingLayout2.setOnClickListener {
            val realSpeedCheckboxView = findViewById<View>(R.id.realSpeedCheckbox) as CheckBox
            realSpeedCheckboxView.isChecked = !(findViewById<View>(R.id.realSpeedCheckbox) as CheckBox).isChecked

            Prefs.putBoolean("pref_is_support_speed", (findViewById<View>(R.id.realSpeedCheckbox) as CheckBox).isChecked)
        }

        val removePlayServicesLayout = findViewById<View>(R.id.removePlayServicesLayout) as LinearLayout
        removePlayServicesLayout.setOnClickListener {
            val isSystemApp = activity.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 || activity.applicationInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
            val map = FakeLocationApplication.configMap
            if (map != null && map["isShowTutorial"] as? Boolean == true && !isSystemApp && !Prefs.getBoolean("pref_is_indirect_mocking", false) && !Prefs.getBoolean("is_system_app", false) && AppUtils.isGooglePlayServicesUpToDate(activity)) {
                startActivity(Intent(activity, RepairPlayServicesActivity::class.java))
            } else {
                AppUtils.openPlayServicesSettings(activity)
            }
        }
    }

}
