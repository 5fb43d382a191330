package com.velvolia.pro.fakelocation.views.activity

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import com.velvolia.pro.fakelocation.R

/**
 * OK button click listener for app update dialog
 */
class UpdateClickListener(private val owner: VersionCheckListener, private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + owner.activity.resources.getString(R.string.appRealPackageName)
                + owner.activity.resources.getString(R.string.appRealPackageName2)))
        // This throws ActivityNotFoundException if nothing handles the market scheme, and then
        // finish is not reached.
        owner.activity.startActivity(intent)
        owner.activity.finish()
    }
}
