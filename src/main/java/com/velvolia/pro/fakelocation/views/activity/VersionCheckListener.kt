/*
 * Receives a single read of the "appVersionController" node and maps it to AppVersionController.
 * When the required version is above 67, it shows a warning dialog that cannot be dismissed by
 * back or an outside touch. Its update button opens the store page and its cancel button closes
 * the dialog, and both finish MainActivity.
 */
package com.velvolia.pro.fakelocation.views.activity

import android.view.View
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.velvolia.pro.fakelocation.R
import com.velvolia.pro.fakelocation.networking.models.AppVersionController
import com.velvolia.pro.fakelocation.util.DialogFactory

/**
 * Check the firebase database for the app version allowed and denied
 */
class VersionCheckListener(internal val activity: MainActivity) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        val appVersionController = snapshot.getValue(AppVersionController::class.java)
        // getValue yields null when the node holds no data; an activity that is already finishing
        // gets no dialog.
        if (appVersionController != null && !activity.isFinishing) {
            // Example: a requiredVersion of 68 shows the dialog, while 67 or less does nothing.
            if (appVersionController.requiredVersion > 67) {
                val dialog = DialogFactory.showMessageDialog(R.string.warning,
                        R.string.message_update_app, activity) ?: return
                // Making the dialog non-cancelable means the only ways out are the two buttons,
                // and each of them finishes the activity.
                dialog.setCanceledOnTouchOutside(false)
                dialog.setCancelable(false)
                dialog.findViewById<View>(R.id.okButton).setOnClickListener(UpdateClickListener(this, dialog))
                dialog.findViewById<View>(R.id.cancelButton).setOnClickListener(CancelClickListener(this, dialog))
            }
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {
        // A failed read is only printed to standard output; no dialog appears and the app carries
        // on.
        System.out.print(databaseError.toString())
    }
}
