/*
 * Receives the location permission result from the subscription in MainActivity.initViews. When
 * permission is granted, it runs the mock location check and the overlay check. Then, unless
 * "is_system_app" is stored as true, it shows a warning dialog when location is off, and that
 * dialog's OK button leads to the location settings. A denial finishes the activity.
 */
package com.velvolia.pro.fakelocation.views.activity

import android.view.View
import com.pixplicity.easyprefs.library.Prefs
import com.velvolia.pro.fakelocation.R
import com.velvolia.pro.fakelocation.util.AppUtils
import com.velvolia.pro.fakelocation.util.DialogFactory
import rx.functions.Action1

/**
 * Handles the location permission result: closes the activity when denied, otherwise checks
 * the overlay permission and asks to enable the location settings if needed.
 */
class PermissionResultHandler(internal val activity: MainActivity) : Action1<Boolean> {

    override fun call(result: Boolean?) {
        // Any false result closes the screen at once, with no retry.
        if (result!!) {
            AppUtils.checkMockLocationSetting(activity)
            activity.checkOverlayPermission()
            // The default of false means the location check runs unless the key is present and set
            // to true.
            val prefIsSystemApp = Prefs.getBoolean("is_system_app", false)
            if (!prefIsSystemApp) {
                // The dialog appears only when location is disabled; if the dialog or its button
                // is null, nothing is wired.
                if (!AppUtils.isLocationEnabled(activity)) {
                    val dialog = DialogFactory.showMessageDialog(R.string.warning,
                            R.string.high_accuracy_txt, activity)
                    if (dialog != null) {
                        val okButton = dialog.findViewById<View>(R.id.okButton)
                        if (okButton != null) {
                            okButton.setOnClickListener(LocationSettingsClickListener(this, dialog))
                        }
                    }
                }
            }

        } else {
            activity.finish()
        }
    }

}
