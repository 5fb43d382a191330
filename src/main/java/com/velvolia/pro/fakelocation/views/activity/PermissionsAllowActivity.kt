/*
 * First-run screen that asks for fine and coarse location. On a grant it checks the mock location
 * setting and then prompts for the overlay permission. It also sets three mocking-mode preferences
 * from the device's security patch date, and shows that date in the text view. The continue button
 * marks the page as shown and opens GpsActivity. A warning dialog appears when location is off.
 * The permission request is only subscribed here, so the patch logic below runs without waiting
 * for its answer.
 */
package com.velvolia.pro.fakelocation.views.activity

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.crashlytics.android.Crashlytics
import com.velvolia.pro.fakelocation.R
import com.velvolia.pro.fakelocation.util.AppUtils
import com.velvolia.pro.fakelocation.util.DialogFactory
import com.runtime.permissions.PermissionRequester
import com.pixplicity.easyprefs.library.Prefs
import rx.functions.Action1

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class PermissionsAllowActivity : BaseDrawerActivity() {

    override val layoutId: Int get() {
        return R.layout.activity_permissions_allow
    }

    override fun initViews() {
        val activity = this
        // On a grant the mock location check runs before the overlay prompt. A refusal closes the
        // screen.
        PermissionRequester(this).request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).subscribe(Action1<Boolean> {
            if (it) {
                AppUtils.checkMockLocationSetting(activity)
                requestOverlayPermission(activity)
            } else {
                activity.finish()
            }
        })

        // Build.VERSION.SECURITY_PATCH is only read on API 23 and above, which is why the check is
        // guarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val securityPatch = Build.VERSION.SECURITY_PATCH
            // If the patch string is empty, this block is skipped and the three mode preferences
            // keep whatever values they already had.
            if ("" != securityPatch) {
                try {
                    val originalFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    val date = originalFormat.parse(securityPatch)
                    // The text view shows the month name and year formatted in the device locale.
                    val targetFormat = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
                    findViewById<TextView>(R.id.permissionsTextView).text = getString(R.string.security_patch_level, targetFormat.format(date))
                    // Example: "2017-02-05" is before 2017-03-01, so secure mocking is off and
                    // indirect mocking is on. "2017-03-01" is not before itself, so it takes the
                    // else branch. The joystick is on in both cases.
                    if (date.before(originalFormat.parse("2017-03-01"))) {
                        Prefs.putBoolean("pref_is_secure_mocking", false)
                        Prefs.putBoolean("pref_is_indirect_mocking", true)
                        Prefs.putBoolean("pref_show_joystick", true)
                    } else {
                        Prefs.putBoolean("pref_is_secure_mocking", true)
                        Prefs.putBoolean("pref_is_indirect_mocking", false)
                        Prefs.putBoolean("pref_show_joystick", true)
                    }
                } catch (e: ParseException) {
                    Prefs.putBoolean("pref_is_secure_mocking", false)
                    Prefs.putBoolean("pref_is_indirect_mocking", false)
                    Prefs.putBoolean("pref_show_joystick", false)
                    Prefs.putBoolean("pref_is_permission_page_shown_or_not", true)
                    startActivity(Intent(this, GpsActivity::class.java))
                    finish()
                }
            }
        } else {
            // Below API 23 the label uses fixed text and all three modes are off.
            findViewById<TextView>(R.id.permissionsTextView).text = getString(R.string.security_patch_level, "before March 2017")
            Prefs.putBoolean("pref_is_secure_mocking", false)
            Prefs.putBoolean("pref_is_indirect_mocking", false)
            Prefs.putBoolean("pref_show_joystick", false)
        }

        val continueButton = findViewById<Button>(R.id.continueButton)
        continueButton.setOnClickListener {
            Prefs.putBoolean("pref_is_permission_page_shown_or_not", true)
            startActivity(Intent(activity, GpsActivity::class.java))
            activity.finish()
        }

        val facebookButton = findViewById<Button>(R.id.facebookButton)
        facebookButton.setOnClickListener {
            // Opening the group page can throw, for example when no app handles the intent. The
            // exception is caught and its message passed to Crashlytics.a, so the screen stays up.
            try {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/groups/community/"))
                activity.startActivity(browserIntent)
            } catch (e: Exception) {
                Crashlytics.a(e.localizedMessage)
            }
        }

        // The location warning appears only when is_system_app is false and location is disabled.
        // If the dialog factory returns null, initViews ends here.
        if (!Prefs.getBoolean("is_system_app", false)) {
            if (!AppUtils.isLocationEnabled(this)) {
                val dialog = DialogFactory.showMessageDialog(R.string.warning, R.string.high_accuracy_txt, this) ?: return
                dialog.findViewById<View>(R.id.okButton).setOnClickListener {
                    dialog.dismiss()
                    try {
                        // The dialog is dismissed first, so a failure to open location settings
                        // leaves nothing on screen and is ignored.
                        activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    } catch (ignored: Exception) {
                    }
                }
            }
        }
    }

    companion object {

        private fun requestOverlayPermission(activity: PermissionsAllowActivity) {
            // The overlay prompt appears only on API 23 and above, and only when the app cannot
            // yet draw overlays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
                val dialog = DialogFactory.showMessageDialog(R.string.draw_over_other_apps_title, R.string.draw_over_other_apps_message, activity)
                val okButton = dialog?.findViewById<Button>(R.id.okButton)
                okButton?.setOnClickListener(OverlayPermissionListener(activity, dialog))
            }
        }

        internal class OverlayPermissionListener(private val activity: PermissionsAllowActivity, private val dialog: Dialog?) : View.OnClickListener {

            override fun onClick(view: View) {
                dialog?.dismiss()
                try {
                    val overlaySettingsIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName))
                    // The overlay settings page for this package is opened with request code 4643.
                    // If it fails to start, the failure is ignored after the dialog has closed.
                    activity.startActivityForResult(overlaySettingsIntent, 4643)
                } catch (ignored: Exception) {
                }

            }
        }
    }
}
