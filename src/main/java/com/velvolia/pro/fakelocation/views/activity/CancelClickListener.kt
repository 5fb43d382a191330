package com.velvolia.pro.fakelocation.views.activity

import android.app.Dialog
import android.view.View

/**
 * Cancel button click listener for app update dialog
 */
class CancelClickListener(private val owner: VersionCheckListener,
                          private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(view: View?) {
        dialog.dismiss()
        // Declining the update also closes MainActivity.
        owner.activity.finish()
    }

}
