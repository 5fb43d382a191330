package com.velvolia.pro.fakelocation.views.activity

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import com.crashlytics.android.Crashlytics
import com.velvolia.pro.fakelocation.R

/**
 * OK button click listener for app update dialog
 */
class UpdateClickListener(private val owner: VersionCheckListener, private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + owner.activity.resources.getString(R.string.appRealPackageName)
                + owner.activity.resources.getString(R.string.appRealPackageName2)))
        // When nothing handles the market scheme, the failure is logged and the screen still
        // finishes.
        try {
            owner.activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Crashlytics.logException(e)
        }
        owner.activity.finish()
    }
}
