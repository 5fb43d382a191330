/*
 * Dismisses the given dialog, if any, then opens the general system settings screen, ignoring
 * whether that launch succeeded.
 */
package com.velvolia.pro.fakelocation.util

import android.app.Dialog
import android.content.Context
import android.view.View

internal class SettingsClickListener(private val dialog: Dialog?, private val context: Context) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog?.dismiss()
        AppUtils.openSettings(context)
    }
}
