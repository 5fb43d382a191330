/*
 * Builds the settings screen: each option is read from Prefs into its checkbox or label first, and
 * listeners that write changes back to Prefs are attached afterwards. Indirect, secure and root
 * mocking are kept mutually exclusive: ticking one clears the other two in both Prefs and the UI,
 * and after each toggle the enabled state of the auto-fix, auto-fix time and mocking-method rows
 * is recomputed. Picker rows open DialogFactory dialogs whose nested listener classes save the
 * choice and then call a companion refresh function that rewrites the row's label. The joystick
 * and storage options also need runtime permissions: the overlay grant returns through
 * onActivityResult, and the storage grant returns through a PermissionRequester callback that
 * either keeps the option or reverts it.
 */
package com.velvolia.pro.fakelocation.views.activity

import android.Manifest
import android.annotation.TargetApi
import android.app.Dialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.pixplicity.easyprefs.library.Prefs
import com.velvolia.pro.fakelocation.R
import com.velvolia.pro.fakelocation.db.favorite.FavoriteRepository
import com.velvolia.pro.fakelocation.db.favorite.model.FavoriteModel
import com.velvolia.pro.fakelocation.mock.MockingLauncher
import com.velvolia.pro.fakelocation.util.AppUtils
import com.velvolia.pro.fakelocation.util.DialogFactory
import rx.functions.Action1

/**
 * Settings screen; layoutId gives the content layout, and all wiring happens in initViews.
 */
class SettingsActivity : BaseDrawerActivity() {
    override val layoutId: Int
        get() = R.layout.activity_settings

    override fun initViews() {
        showInterstitialAd(true)

        backButton?.visibility = View.VISIBLE
        titleTextView?.setText(R.string.settings)

        val settingsImageView = findViewById<ImageButton>(R.id.settingsImageView)
        settingsImageView?.visibility = View.INVISIBLE

        // Root mocking is only offered when the app is installed as a system app
        val appInfo = applicationInfo
        // Either flag is enough. For example, an app with only FLAG_UPDATED_SYSTEM_APP set gives a
        // nonzero AND, so isSystem is true.
        val isSystem = (appInfo.flags and (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP or ApplicationInfo.FLAG_SYSTEM) != 0)

        // Disabling only blocks taps; the root checkbox still shows its stored state, which is
        // restored further down.
        findViewById<LinearLayout>(R.id.rootMockingLayout).isEnabled = isSystem

        findViewById<CheckBox>(R.id.rootMockingCheckbox).isEnabled = isSystem

        // The label fills only read Prefs, so they can run before any listener exists.
        updateRoutingSpeedText()

        updateMockingMethodText()

        updateJoystickTypeText()

        updateJoystickSizeText()

        refreshAutoFixTimeLabel(this)

        findViewById<LinearLayout>(R.id.routingSpeedLayout).setOnClickListener(RoutingSpeedClickListener(this))

        findViewById<LinearLayout>(R.id.mockingMethodLayout).setOnClickListener(MockingMethodClickListener(this))

        findViewById<LinearLayout>(R.id.joystickTypeLayout).setOnClickListener(JoystickTypeClickListener(this))

        findViewById<LinearLayout>(R.id.joystickSizeLayout).setOnClickListener(JoystickSizeClickListener(this))
        // The stored state is restored before the listener is attached, so restoring neither
        // writes Prefs nor calls stopMocking.
        findViewById<CheckBox>(R.id.indirectMockCheckbox).isChecked = Prefs.getBoolean("pref_is_indirect_mocking", false)

        // Setting another checkbox from code fires that box's own listener synchronously whenever
        // its state changes. Unticking a ticked root box here therefore also runs the root
        // listener, which calls stopMocking.
        findViewById<CheckBox>(R.id.indirectMockCheckbox).setOnCheckedChangeListener { _, isChecked ->
            Prefs.putBoolean("pref_is_indirect_mocking", isChecked)
            // Ticking indirect clears the secure and root flags. For example, secure=true and
            // indirect=false becomes indirect=true, secure=false and root=false.
            if (isChecked) {
                Prefs.putBoolean("pref_is_secure_mocking", false)
                Prefs.putBoolean("is_system_app", false)
                findViewById<CheckBox>(R.id.secureMockCheckbox).isChecked = false
                findViewById<CheckBox>(R.id.rootMockingCheckbox).isChecked = false
            } else {
                // Only unticking stops mocking; ticking does not start it here.
                MockingLauncher.stopMocking(this)
            }
            findViewById<CheckBox>(R.id.autoFixCheckbox).isEnabled = !isChecked && findViewById<CheckBox>(R.id.secureMockCheckbox).isChecked
            findViewById<LinearLayout>(R.id.autoFixLayout).isEnabled = !isChecked && findViewById<CheckBox>(R.id.secureMockCheckbox).isChecked
            // This must follow the two lines above, because it reads the auto-fix enabled state
            // they just set.
            findViewById<LinearLayout>(R.id.autoFixTimeLayout).isEnabled = findViewById<CheckBox>(R.id.autoFixCheckbox).isChecked && findViewById<LinearLayout>(R.id.autoFixLayout).isEnabled
            findViewById<LinearLayout>(R.id.mockingMethodLayout).isEnabled = !isChecked && findViewById<CheckBox>(R.id.secureMockCheckbox).isChecked
        }

        // The row writes the inverted value and then flips the box. The flip fires the listener
        // attached above, so the same steps run twice with the same values.
        findViewById<LinearLayout>(R.id.indirectMockLayout).setOnClickListener {
            val indirectMockCheckbox = findViewById<CheckBox>(R.id.indirectMockCheckbox)
            Prefs.putBoolean("pref_is_indirect_mocking", !indirectMockCheckbox.isChecked)
            indirectMockCheckbox.isChecked = !indirectMockCheckbox.isChecked
            if (indirectMockCheckbox.isChecked) {
                Prefs.putBoolean("pref_is_secure_mocking", false)
                Prefs.putBoolean("is_system_app", false)
                findViewById<CheckBox>(R.id.secureMockCheckbox).isChecked = false
                findViewById<CheckBox>(R.id.rootMockingCheckbox).isChecked = false
            } else {
                MockingLauncher.stopMocking(this)
            }
            findViewById<CheckBox>(R.id.autoFixCheckbox).isEnabled = !indirectMockCheckbox.isChecked && findViewById<CheckBox>(R.id.secureMockCheckbox).isChecked
            findViewById<LinearLayout>(R.id.autoFixLayout).isEnabled = !indirectMockCheckbox.isChecked && findViewById<CheckBox>(R.id.secureMockCheckbox).isChecked
            findViewById<LinearLayout>(R.id.autoFixTimeLayout).isEnabled = findViewById<CheckBox>(R.id.autoFixCheckbox).isChecked && findViewById<LinearLayout>(R.id.autoFixLayout).isEnabled
            findViewById<LinearLayout>(R.id.mockingMethodLayout).isEnabled = !indirectMockCheckbox.isChecked && findViewById<CheckBox>(R.id.secureMockCheckbox).isChecked
        }
        // The secure state is restored before its listener exists, for the same reason as
        // indirect.
        findViewById<CheckBox>(R.id.secureMockCheckbox).isChecked = Prefs.getBoolean("pref_is_secure_mocking", false)

        // Unlike indirect and root, unticking secure does not call stopMocking.
        findViewById<CheckBox>(R.id.secureMockCheckbox).setOnCheckedChangeListener { _, isChecked ->
            Prefs.putBoolean("pref_is_secure_mocking", isChecked)
            // Secure alone decides here. Ticking secure enables auto-fix and the method picker,
            // and unticking disables them.
            findViewById<CheckBox>(R.id.autoFixCheckbox).isEnabled = isChecked
            findViewById<LinearLayout>(R.id.autoFixLayout).isEnabled = isChecked
            findViewById<LinearLayout>(R.id.autoFixTimeLayout).isEnabled = findViewById<CheckBox>(R.id.autoFixCheckbox).isChecked && findViewById<LinearLayout>(R.id.autoFixLayout).isEnabled
            findViewById<LinearLayout>(R.id.mockingMethodLayout).isEnabled = isChecked
            if (isChecked) {
                Prefs.putBoolean("pref_is_indirect_mocking", false)
                Prefs.putBoolean("is_system_app", false)
                findViewById<CheckBox>(R.id.indirectMockCheckbox).isChecked = false
                findViewById<CheckBox>(R.id.rootMockingCheckbox).isChecked = false
            }
        }

        // This works like the indirect row: a Prefs write, a flip that fires the secure listener,
        // and then a repeat of its steps.
        findViewById<LinearLayout>(R.id.secureMockLayout).setOnClickListener {
            val secureMockCheckbox = findViewById<CheckBox>(R.id.secureMockCheckbox)
            Prefs.putBoolean("pref_is_secure_mocking", !secureMockCheckbox.isChecked)
            secureMockCheckbox.isChecked = !secureMockCheckbox.isChecked
            if (secureMockCheckbox.isChecked) {
                Prefs.putBoolean("pref_is_indirect_mocking", false)
                Prefs.putBoolean("is_system_app", false)
                findViewById<CheckBox>(R.id.indirectMockCheckbox).isChecked = false
                findViewById<CheckBox>(R.id.rootMockingCheckbox).isChecked = false
            }
            findViewById<CheckBox>(R.id.autoFixCheckbox).isEnabled = secureMockCheckbox.isChecked
            findViewById<LinearLayout>(R.id.autoFixLayout).isEnabled = secureMockCheckbox.isChecked
            findViewById<LinearLayout>(R.id.autoFixTimeLayout).isEnabled = findViewById<CheckBox>(R.id.autoFixCheckbox).isChecked && findViewById<LinearLayout>(R.id.autoFixLayout).isEnabled
            findViewById<LinearLayout>(R.id.mockingMethodLayout).isEnabled = secureMockCheckbox.isChecked
        }

        // Both flags must hold for the box to show ticked. On a fresh install, autofix defaults to
        // true but secure defaults to false, so the box starts unticked. Because the listener is
        // not attached yet, the stored autofix value is not overwritten.
        findViewById<CheckBox>(R.id.autoFixCheckbox).isChecked = Prefs.getBoolean("pref_is_autofix", true) && Prefs.getBoolean("pref_is_secure_mocking", false)

        // The time row depends on the auto-fix row's enabled state as well as on this box.
        findViewById<CheckBox>(R.id.autoFixCheckbox).setOnCheckedChangeListener { _, isChecked ->
            Prefs.putBoolean("pref_is_autofix", isChecked)
            findViewById<LinearLayout>(R.id.autoFixTimeLayout).isEnabled = isChecked && findViewById<LinearLayout>(R.id.autoFixLayout).isEnabled
        }

        // The flip fires the auto-fix listener above, which stores the same value again.
        findViewById<LinearLayout>(R.id.autoFixLayout).setOnClickListener {
            val autoFixCheckbox = findViewById<CheckBox>(R.id.autoFixCheckbox)
            Prefs.putBoolean("pref_is_autofix", !autoFixCheckbox.isChecked)
            autoFixCheckbox.isChecked = !autoFixCheckbox.isChecked
            findViewById<LinearLayout>(R.id.autoFixTimeLayout).isEnabled = autoFixCheckbox.isChecked && findViewById<LinearLayout>(R.id.autoFixLayout).isEnabled
        }

        // These lines set the initial enabled states from the restored secure box, in the same
        // dependency order the listeners use.
        findViewById<CheckBox>(R.id.autoFixCheckbox).isEnabled = findViewById<CheckBox>(R.id.secureMockCheckbox).isChecked

        findViewById<LinearLayout>(R.id.autoFixLayout).isEnabled = findViewById<CheckBox>(R.id.secureMockCheckbox).isChecked

        findViewById<CheckBox>(R.id.autoFixCheckbox).isEnabled = findViewById<CheckBox>(R.id.secureMockCheckbox).isChecked

        // This must come after the auto-fix box and row are enabled or disabled, since it reads
        // both.
        findViewById<LinearLayout>(R.id.autoFixTimeLayout).isEnabled = findViewById<CheckBox>(R.id.autoFixCheckbox).isChecked && findViewById<LinearLayout>(R.id.autoFixLayout).isEnabled

        findViewById<LinearLayout>(R.id.autoFixTimeLayout).setOnClickListener(AutoFixTimeClickListener(this))

        findViewById<CheckBox>(R.id.joystickCheckbox).isChecked = Prefs.getBoolean("pref_show_joystick", false)

        // On Android M and above without overlay permission, requestOverlayPermission unticks the
        // box and stores false. The flag becomes true only later, in onActivityResult.
        findViewById<CheckBox>(R.id.joystickCheckbox).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        requestOverlayPermission(this)
                    } else {
                        Prefs.putBoolean("pref_show_joystick", true)
                    }
                } else {
                    Prefs.putBoolean("pref_show_joystick", true)
                }
            } else {
                Prefs.putBoolean("pref_show_joystick", false)
            }
        }

        // The flip fires the listener above first. If permission is missing, that listener unticks
        // the box again, so the check below sees false and stores false. This way only one
        // permission dialog appears.
        findViewById<LinearLayout>(R.id.joystickLayout).setOnClickListener {
            val joystickCheckbox = findViewById<CheckBox>(R.id.joystickCheckbox)
            joystickCheckbox.isChecked = !joystickCheckbox.isChecked
            if (joystickCheckbox.isChecked) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        requestOverlayPermission(this)
                    } else {
                        Prefs.putBoolean("pref_show_joystick", true)
                    }
                } else {
                    Prefs.putBoolean("pref_show_joystick", true)
                }
            } else {
                Prefs.putBoolean("pref_show_joystick", false)
            }
        }

        // The stored state is restored before the listener is attached, so opening the screen
        // never triggers a permission request.
        findViewById<CheckBox>(R.id.saveDbOnStorageCheckbox).isChecked = Prefs.getBoolean("pref_is_save_db_on_storage", false)

        findViewById<CheckBox>(R.id.saveDbOnStorageCheckbox).setOnCheckedChangeListener { _, isChecked -> setSaveDbOnStorage(this, isChecked) }

        findViewById<LinearLayout>(R.id.saveDbOnStorageLayout).setOnClickListener {
            // Toggling the box fires its listener, which runs setSaveDbOnStorage once.
            findViewById<CheckBox>(R.id.saveDbOnStorageCheckbox).isChecked = !findViewById<CheckBox>(R.id.saveDbOnStorageCheckbox).isChecked
        }

        // The initial picker state follows secure alone, matching the secure listener.
        findViewById<LinearLayout>(R.id.mockingMethodLayout).isEnabled = findViewById<CheckBox>(R.id.secureMockCheckbox).isChecked

        // The "is_system_app" key holds the root mocking choice and is shared with the lines that
        // clear it on the other two toggles.
        findViewById<CheckBox>(R.id.rootMockingCheckbox).isChecked = Prefs.getBoolean("is_system_app", false)

        // Ticking root clears secure and indirect. Unticking the secure box this way runs the
        // secure listener, which disables auto-fix before the lines below recompute it.
        findViewById<CheckBox>(R.id.rootMockingCheckbox).setOnCheckedChangeListener { _, isChecked ->
            Prefs.putBoolean("is_system_app", isChecked)
            if (isChecked) {
                Prefs.putBoolean("pref_is_indirect_mocking", false)
                Prefs.putBoolean("pref_is_secure_mocking", false)
                findViewById<CheckBox>(R.id.secureMockCheckbox).isChecked = false
                findViewById<CheckBox>(R.id.indirectMockCheckbox).isChecked = false
            } else {
                MockingLauncher.stopMocking(this)
            }
            // Once root is ticked, secure is already false, so auto-fix ends up disabled.
            findViewById<CheckBox>(R.id.autoFixCheckbox).isEnabled = !isChecked && findViewById<CheckBox>(R.id.secureMockCheckbox).isChecked
            findViewById<LinearLayout>(R.id.autoFixLayout).isEnabled = !isChecked && findViewById<CheckBox>(R.id.secureMockCheckbox).isChecked
            findViewById<LinearLayout>(R.id.autoFixTimeLayout).isEnabled = findViewById<CheckBox>(R.id.autoFixCheckbox).isChecked && findViewById<LinearLayout>(R.id.autoFixLayout).isEnabled
            // After a root toggle the mocking method picker is enabled only when the secure box
            // unticked root by being ticked.
            findViewById<LinearLayout>(R.id.mockingMethodLayout).isEnabled = !isChecked && findViewById<CheckBox>(R.id.secureMockCheckbox).isChecked
        }

        // Unlike the other rows, the box is flipped before Prefs is written. The flip already runs
        // the root listener, so the write below repeats it.
        findViewById<LinearLayout>(R.id.rootMockingLayout).setOnClickListener {
            val rootMockingCheckbox = findViewById<CheckBox>(R.id.rootMockingCheckbox)
            rootMockingCheckbox.isChecked = !rootMockingCheckbox.isChecked
            Prefs.putBoolean("is_system_app", rootMockingCheckbox.isChecked)
            if (rootMockingCheckbox.isChecked) {
                Prefs.putBoolean("pref_is_indirect_mocking", false)
                Prefs.putBoolean("pref_is_secure_mocking", false)
                findViewById<CheckBox>(R.id.secureMockCheckbox).isChecked = false
                findViewById<CheckBox>(R.id.indirectMockCheckbox).isChecked = false
            } else {
                MockingLauncher.stopMocking(this)
            }
            findViewById<CheckBox>(R.id.autoFixCheckbox).isEnabled = !rootMockingCheckbox.isChecked && findViewById<CheckBox>(R.id.secureMockCheckbox).isChecked
            findViewById<LinearLayout>(R.id.autoFixLayout).isEnabled = !rootMockingCheckbox.isChecked && findViewById<CheckBox>(R.id.secureMockCheckbox).isChecked
            findViewById<LinearLayout>(R.id.autoFixTimeLayout).isEnabled = findViewById<CheckBox>(R.id.autoFixCheckbox).isChecked && findViewById<LinearLayout>(R.id.autoFixLayout).isEnabled
            // The picker is disabled whichever way root moved, overriding the value the listener
            // computed.
            findViewById<LinearLayout>(R.id.mockingMethodLayout).isEnabled = false
        }

        // The safe calls let the layout omit these rows.
        findViewById<LinearLayout>(R.id.gamingSettingsLayout)?.setOnClickListener {
            startActivity(Intent(this, GamingSettingsActivity::class.java))
        }

        // The policy page is opened through AppUtils.openUrl.
        findViewById<LinearLayout>(R.id.privacyPolicyLayout)?.setOnClickListener {
            AppUtils.openUrl("http://policy.example/privacy-policy/", this)
        }

    }

    /**
     * The stored multiplier is shown with an "x" suffix. For example, 2.5 gives "2.5x", and the
     * 1.0 default gives "1.0x".
     */
    private fun updateRoutingSpeedText() {
        findViewById<TextView>(R.id.routingSpeedTextView).text = "${Prefs.getDouble("pref_routing_speed1", 1.0)}x"
    }

    private fun updateMockingMethodText() {
        // The method number is mapped to its label. A missing value reads as 1, and any value
        // other than 1 or 2 shows the method 3 label.
        when (Prefs.getInt("pref_mocking_method", 1)) {
            1 -> findViewById<TextView>(R.id.mockingMethodTextView).setText(R.string.method_1)
            2 -> findViewById<TextView>(R.id.mockingMethodTextView).setText(R.string.method_2)
            else -> findViewById<TextView>(R.id.mockingMethodTextView).setText(R.string.method_3)
        }
    }

    private fun updateJoystickTypeText() {
        // A missing value reads as true, so the circle label is the default.
        if (Prefs.getBoolean("is_circle_joystick", true)) {
            findViewById<TextView>(R.id.joystickTypeTextView).setText(R.string.circle_joystick)
        } else {
            findViewById<TextView>(R.id.joystickTypeTextView).setText(R.string.arrow_joystick)
        }
    }

    private fun updateJoystickSizeText() {
        // A missing value reads as false, so the normal size is shown by default.
        if (Prefs.getBoolean("pref_is_big_joystick", false)) {
            findViewById<TextView>(R.id.joystickSizeTextView).setText(R.string.big)
        } else {
            findViewById<TextView>(R.id.joystickSizeTextView).setText(R.string.normal)
        }
    }

    /**
     * This is the OK handler for the auto-fix time dialog. It holds the click listener only to
     * reach its activity for the label refresh.
     */
    private class AutoFixTimeOkListener(private val autoFixTimeClickListener: AutoFixTimeClickListener, private val timeEditText: EditText?, private val dialog: Dialog?) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Empty input saves nothing. Even so, the dialog is still dismissed and the label
            // still redrawn.
            if ("${timeEditText?.text}".length > 0) {
                val time = "${timeEditText?.text}".toLong()
                // Values below 15 are raised to 15, and larger values are kept. For example, 5
                // saves 15 and 45 saves 45.
                Prefs.putLong("pref_autofix_time", if (time < 15) {
                    15L
                } else {
                    time
                })
            }
            dialog?.dismiss()
            refreshAutoFixTimeLabel(autoFixTimeClickListener.settings)
        }
    }

    /**
     * This opens the auto-fix time input dialog, prefilled with the stored seconds (default 30).
     */
    private class AutoFixTimeClickListener internal constructor(internal var settings: SettingsActivity) : View.OnClickListener {

        override fun onClick(v: View?) {
            val dialog = DialogFactory.showInputDialog(R.string.gps_altitude, Prefs.getLong("pref_autofix_time", 30L).toString(), settings)
            // TYPE_CLASS_NUMBER without the signed or decimal flags offers a digits-only keyboard.
            dialog?.findViewById<EditText>(R.id.inputEdittext)?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_NORMAL
            // The dialog's own edit text and the dialog itself are passed in, so the OK listener
            // can read the input and close the dialog.
            dialog?.findViewById<Button>(R.id.okButton)?.setOnClickListener(AutoFixTimeOkListener(this, dialog?.findViewById(R.id.inputEdittext), dialog))
        }

    }

    /**
     * Receives the storage permission result. The favorites list was read before the request was
     * made.
     */
    private class StoragePermissionCallback(private val settings: SettingsActivity, private val favorites: List<FavoriteModel>) : Action1<Boolean> {
        override fun call(granted: Boolean) {
            // On grant, the option is stored as on and each captured favorite is added again
            // through a new repository instance.
            if (granted) {
                Prefs.putBoolean("pref_is_save_db_on_storage", true)
                for (model in favorites) {
                    FavoriteRepository().addFavorite(model)
                }
            } else {
                // Unticking the box fires its listener, which runs setSaveDbOnStorage(false) and
                // stores false again.
                Prefs.putBoolean("pref_is_save_db_on_storage", false)
                settings.findViewById<CheckBox>(R.id.saveDbOnStorageCheckbox).isChecked = false
            }
        }
    }

    /**
     * Saves the chosen size, then refreshes the label and closes the dialog. An unmatched id
     * leaves the stored value as it was.
     */
    private class JoystickSizeCheckedListener(private val joystickSizeClickListener: JoystickSizeClickListener, private val dialog: Dialog?) : RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
            when (checkedId) {
                R.id.bigJoystickRadioButton -> Prefs.putBoolean("pref_is_big_joystick", true)
                R.id.normalJoystickRadioButton -> Prefs.putBoolean("pref_is_big_joystick", false)
            }
            refreshJoystickSizeLabel(joystickSizeClickListener.settings)
            dialog?.dismiss()
        }
    }

    /**
     * The current choice is preselected before the listener is attached, so preselecting is not
     * taken as a selection. Because RadioGroup reports only changes, tapping the already chosen
     * option leaves the dialog open.
     */
    private class JoystickSizeClickListener internal constructor(internal var settings: SettingsActivity) : View.OnClickListener {

        override fun onClick(v: View) {
            val dialog = DialogFactory.createBaseDialog(R.layout.dialog_joystick_size_layout, settings)
            val radioGroup = dialog?.findViewById<RadioGroup>(R.id.radioGroup)
            if (Prefs.getBoolean("pref_is_big_joystick", false)) {
                dialog?.findViewById<RadioButton>(R.id.bigJoystickRadioButton)?.isChecked = true
            } else {
                dialog?.findViewById<RadioButton>(R.id.normalJoystickRadioButton)?.isChecked = true
            }
            radioGroup?.setOnCheckedChangeListener(JoystickSizeCheckedListener(this, dialog))
        }

    }

    /**
     * This works like the size listener, but for the "is_circle_joystick" key.
     */
    private class JoystickTypeCheckedListener(private val joystickTypeClickListener: JoystickTypeClickListener, private val dialog: Dialog?) : RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
            when (checkedId) {
                R.id.circleJoystickRadioButton -> Prefs.putBoolean("is_circle_joystick", true)
                R.id.arrowsJoystickRadioButton -> Prefs.putBoolean("is_circle_joystick", false)
            }
            refreshJoystickTypeLabel(joystickTypeClickListener.settings)
            dialog?.dismiss()
        }
    }

    /**
     * The current type is preselected before the listener is attached, with circle as the default.
     */
    private class JoystickTypeClickListener internal constructor(internal var settings: SettingsActivity) : View.OnClickListener {

        override fun onClick(v: View) {
            val dialog = DialogFactory.createBaseDialog(R.layout.dialog_joystick_types_layout, settings)
            val radioGroup = dialog?.findViewById<RadioGroup>(R.id.radioGroup)
            if (Prefs.getBoolean("is_circle_joystick", true)) {
                dialog?.findViewById<RadioButton>(R.id.circleJoystickRadioButton)?.isChecked = true
            } else {
                dialog?.findViewById<RadioButton>(R.id.arrowsJoystickRadioButton)?.isChecked = true
            }
            radioGroup?.setOnCheckedChangeListener(JoystickTypeCheckedListener(this, dialog))
        }
    }

    /**
     * The method is stored as 1, 2 or 3 to match the numbers updateMockingMethodText and the
     * preselection read back.
     */
    private class MockingMethodCheckedListener(private val methodClickListener: MockingMethodClickListener, private val dialog: Dialog?) : RadioGroup.OnCheckedChangeListener {

        override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
            when (checkedId) {
                R.id.method1RadioButton -> Prefs.putInt("pref_mocking_method", 1)
                R.id.method2RadioButton -> Prefs.putInt("pref_mocking_method", 2)
                R.id.method3RadioButton -> Prefs.putInt("pref_mocking_method", 3)
            }
            refreshMockingMethodLabel(methodClickListener.settings)
            dialog?.dismiss()
        }

    }

    /**
     * The stored method is preselected before the listener is attached. Any value other than 1 or
     * 2 selects method 3, matching the label.
     */
    private class MockingMethodClickListener internal constructor(internal var settings: SettingsActivity) : View.OnClickListener {

        override fun onClick(v: View) {
            val dialog = DialogFactory.createBaseDialog(R.layout.dialog_mocking_methods_layout, settings)
            val radioGroup = dialog?.findViewById<RadioGroup>(R.id.radioGroup)
            when (Prefs.getInt("pref_mocking_method", 1)) {
                1 -> dialog?.findViewById<RadioButton>(R.id.method1RadioButton)?.isChecked = true
                2 -> dialog?.findViewById<RadioButton>(R.id.method2RadioButton)?.isChecked = true
                else -> dialog?.findViewById<RadioButton>(R.id.method3RadioButton)?.isChecked = true
            }
            radioGroup?.setOnCheckedChangeListener(MockingMethodCheckedListener(this, dialog))
        }

    }

    /**
     * The message dialog's OK button closes the dialog and opens the system overlay settings page
     * for this package.
     */
    private class OverlayPermissionListener(private val settings: SettingsActivity, private val dialog: Dialog?) : View.OnClickListener {

        override fun onClick(v: View?) {
            dialog?.dismiss()
            // Any exception from starting the activity is caught and ignored. In that case nothing
            // opens, and the box stays unticked as requestOverlayPermission left it.
            try {
                // The result comes back in onActivityResult with request code 4643
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${settings.packageName}"))
                settings.startActivityForResult(intent, 4643)
            } catch (e: Exception) {
            }
        }

    }

    /**
     * The routing speed is clamped into the range (0, 10]. For example, 25 saves 10.0, 0 or -3
     * saves 1.0, and 0.5 is saved as is.
     */
    private class RoutingSpeedOkListener(private val routingSpeedClickListener: RoutingSpeedClickListener, private val speedEditText: EditText?, private val dialog: Dialog?) : View.OnClickListener {
        override fun onClick(v: View) {
            // Empty input, or input that is not a number, leaves the stored speed unchanged.
            if ("${speedEditText?.text}".toDoubleOrNull() != null) {
                var speed = "${speedEditText?.text}".toDouble()
                if (speed > 10) {
                    speed = 10.0
                }
                Prefs.putDouble("pref_routing_speed1", if (speed <= 0) {
                    1.0
                } else {
                    speed
                })
            }
            dialog?.dismiss()
            refreshRoutingSpeedLabel(routingSpeedClickListener.settings)
        }

    }

    /**
     * This opens the routing speed input dialog, prefilled with the stored multiplier, and wires
     * its OK button.
     */
    private class RoutingSpeedClickListener internal constructor(internal var settings: SettingsActivity) : View.OnClickListener {

        override fun onClick(v: View) {
            val dialog = DialogFactory.showInputDialog(R.string.routing_speed, Prefs.getDouble("pref_routing_speed1", 1.0).toString(), settings)
            dialog?.findViewById<Button>(R.id.okButton)?.setOnClickListener(RoutingSpeedOkListener(this, dialog?.findViewById(R.id.inputEdittext), dialog))
        }

    }

    /**
     * Only request code 4643 is handled, and resultCode is ignored. The permission is checked
     * again directly on return.
     */
    @TargetApi(Build.VERSION_CODES.M)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 4643) {
            // Ticking the box here fires its listener, which finds the permission granted and also
            // stores true.
            findViewById<CheckBox>(R.id.joystickCheckbox).isChecked = Settings.canDrawOverlays(this)
            Prefs.putBoolean("pref_show_joystick", Settings.canDrawOverlays(this))
        }
    }

    companion object {
        /**
         * Below M, no permission is needed, so the joystick is enabled at once.
         */
        private fun requestOverlayPermission(settings: SettingsActivity) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Prefs.putBoolean("pref_show_joystick", true)
                return
            }
            // The box is unticked and false is stored before the explanation dialog appears. The
            // option stays off unless onActivityResult finds the permission granted.
            if (!Settings.canDrawOverlays(settings)) {
                settings.findViewById<CheckBox>(R.id.joystickCheckbox).isChecked = false
                Prefs.putBoolean("pref_show_joystick", false)
                val messageDialog = DialogFactory.showMessageDialog(R.string.draw_over_other_apps_title, R.string.draw_over_other_apps_message, settings)
                val okButton = messageDialog?.findViewById<Button>(R.id.okButton)
                okButton?.setOnClickListener(OverlayPermissionListener(settings, messageDialog))
            }
        }

        /**
         * Ticking reads all favorites first and then requests both storage permissions.
         * StoragePermissionCallback decides the final stored value. Unticking only stores false.
         */
        private fun setSaveDbOnStorage(settings: SettingsActivity, isChecked: Boolean) {
            if (isChecked) {
                val favorites = FavoriteRepository().getAllFavorites()
                com.runtime.permissions.PermissionRequester(settings)
                        .request(Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(StoragePermissionCallback(settings, favorites))
            } else {
                Prefs.putBoolean("pref_is_save_db_on_storage", false)
            }
        }

        /**
         * These forward to the activity's private label updaters and are called by the dialog
         * listeners after they save.
         */
        fun refreshRoutingSpeedLabel(settings: SettingsActivity) {
            settings.updateRoutingSpeedText()
        }

        fun refreshMockingMethodLabel(settings: SettingsActivity) {
            settings.updateMockingMethodText()
        }

        /**
         * Called when the screen opens and from the auto-fix OK button. It formats the stored
         * seconds into R.string.seconds_with_value, with a default of 30.
         */
        fun refreshAutoFixTimeLabel(settings: SettingsActivity) {
            settings.findViewById<TextView>(R.id.autoFixTimeTextView).text = settings.resources.getString(R.string.seconds_with_value, "${Prefs.getLong("pref_autofix_time", 30L)}")
        }

        /**
         * This is called by JoystickTypeCheckedListener after it stores the new type.
         */
        fun refreshJoystickTypeLabel(settings: SettingsActivity) {
            settings.updateJoystickTypeText()
        }

        /**
         * This is called by JoystickSizeCheckedListener after it stores the new size.
         */
        fun refreshJoystickSizeLabel(settings: SettingsActivity) {
            settings.updateJoystickSizeText()
        }
    }
}
