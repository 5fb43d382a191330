/*
 * Closes the high-accuracy warning dialog and opens the system location source settings from the
 * handler's activity; any exception from launching, such as no matching settings screen, is
 * swallowed, so the dialog simply closes.
 */
package com.velvolia.pro.fakelocation.views.activity

import android.app.Dialog
import android.content.Intent
import android.view.View

/**
 * Dialog's OK button click listener for showing location settings
 */
class LocationSettingsClickListener(private val handler: PermissionResultHandler,
                                    private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
        try {
            val locationSettingsIntent = Intent("android.settings.LOCATION_SOURCE_SETTINGS")
            handler.activity.startActivity(locationSettingsIntent)
        } catch (e: Exception) {
        }
    }
}
