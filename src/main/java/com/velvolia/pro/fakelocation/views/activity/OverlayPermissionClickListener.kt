package com.velvolia.pro.fakelocation.views.activity

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View

/**
 * OK button click listener of the "Draw over other apps" dialog, opens the overlay
 * permission settings of the app.
 */
class OverlayPermissionClickListener(private val activity: MainActivity,
                                     private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(view: View?) {
        dialog.dismiss()
        // The "package:" URI opens the overlay screen for this app rather than the list of all
        // apps.
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.packageName))
        // The result comes back to MainActivity.onActivityResult, which offers it to the billing
        // processor first.
        activity.startActivityForResult(intent, 4643)
    }

}
