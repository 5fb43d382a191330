/*
 * Handles the OK button of the enable-mock-location dialog by dismissing that dialog and opening
 * developer settings. If that launch fails, a warning dialog appears instead. Its OK button
 * dismisses it and opens the general settings screen.
 */
package com.velvolia.pro.fakelocation.util

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button

import com.velvolia.pro.fakelocation.R

internal class DevSettingsClickListener(private val dialog: Dialog?, private val context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog?.dismiss()

        if (!AppUtils.openDevelopmentSettings(context)) {
            val fallbackDialog = DialogFactory.showOkDialog(R.string.warning, R.string.cant_open_developer_options_message, context)
            val okButton = fallbackDialog?.findViewById<Button>(R.id.okButton)
            okButton?.setOnClickListener {
                fallbackDialog?.dismiss()
                AppUtils.openSettings(context)
            }
        }
    }
}
