package com.velvolia.pro.fakelocation

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.pixplicity.easyprefs.library.Prefs
import com.runtime.permissions.PermissionRequester
import com.velvolia.pro.fakelocation.db.favorite.FavoriteRepository
import com.velvolia.pro.fakelocation.db.favorite.model.FavoriteModel
import com.velvolia.pro.fakelocation.views.activity.FastFavoritesActivity
import com.velvolia.pro.fakelocation.views.activity.GamingSettingsActivity
import com.velvolia.pro.fakelocation.views.activity.RepairPlayServicesActivity
import com.velvolia.pro.fakelocation.views.activity.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : Activity> start(type: Class<T>): T {
        val activity = Robolectric.buildActivity(type).setup().get()
        idle()
        return activity
    }

    private fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())
    private fun Activity.box(id: Int) = findViewById<CheckBox>(id)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Types [value] into the latest input dialog and presses OK. */
    private fun answerInput(value: String) {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.inputEdittext).setText(value)
        dialog.findViewById<Button>(R.id.okButton).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun indirectSecureAndRootModesExcludeEachOther() {
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_SYSTEM
        val settings = start(SettingsActivity::class.java)
        assertTrue(settings.findViewById<View>(R.id.rootMockingLayout).isEnabled)

        settings.click(R.id.indirectMockLayout)
        assertTrue(Prefs.getBoolean("pref_is_indirect_mocking", false))
        settings.click(R.id.secureMockLayout)
        assertTrue(Prefs.getBoolean("pref_is_secure_mocking", false))
        assertFalse(Prefs.getBoolean("pref_is_indirect_mocking", true))
        assertFalse(settings.box(R.id.indirectMockCheckbox).isChecked)
        assertTrue(settings.box(R.id.autoFixCheckbox).isEnabled)
        assertTrue(settings.findViewById<View>(R.id.mockingMethodLayout).isEnabled)

        settings.click(R.id.rootMockingLayout)
        assertTrue(Prefs.getBoolean("is_system_app", false))
        assertFalse(Prefs.getBoolean("pref_is_secure_mocking", true))
        assertFalse(settings.box(R.id.secureMockCheckbox).isChecked)
        assertFalse(settings.box(R.id.autoFixCheckbox).isEnabled)
        assertFalse(settings.findViewById<View>(R.id.mockingMethodLayout).isEnabled)

        settings.click(R.id.indirectMockLayout)
        assertTrue(Prefs.getBoolean("pref_is_indirect_mocking", false))
        assertFalse(Prefs.getBoolean("is_system_app", true))
        assertFalse(settings.box(R.id.rootMockingCheckbox).isChecked)
    }

    @Test
    fun autofixTimeIsAtLeastFifteenSeconds() {
        Prefs.putBoolean("pref_is_secure_mocking", true)
        val settings = start(SettingsActivity::class.java)
        // Autofix is on by default in secure mode.
        assertTrue(settings.box(R.id.autoFixCheckbox).isChecked)
        assertTrue(settings.findViewById<View>(R.id.autoFixTimeLayout).isEnabled)

        settings.click(R.id.autoFixTimeLayout)
        assertEquals("30", ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.inputEdittext).text.toString())
        answerInput("14")
        assertEquals(15L, Prefs.getLong("pref_autofix_time", 0L))
        assertEquals(app.getString(R.string.seconds_with_value, "15"), settings.text(R.id.autoFixTimeTextView))
        settings.click(R.id.autoFixTimeLayout)
        answerInput("16")
        assertEquals(16L, Prefs.getLong("pref_autofix_time", 0L))
        settings.click(R.id.autoFixTimeLayout)
        answerInput("")
        assertEquals(16L, Prefs.getLong("pref_autofix_time", 0L))

        settings.click(R.id.autoFixLayout)
        assertFalse(Prefs.getBoolean("pref_is_autofix", true))
        assertFalse(settings.findViewById<View>(R.id.autoFixTimeLayout).isEnabled)
        // Opened again, the screen shows the stored time.
        assertEquals(app.getString(R.string.seconds_with_value, "16"), start(SettingsActivity::class.java).text(R.id.autoFixTimeTextView))
    }

    @Test
    fun showJoystickNeedsTheOverlayPermission() {
        val settings = start(SettingsActivity::class.java)
        settings.click(R.id.joystickLayout)
        assertFalse(settings.box(R.id.joystickCheckbox).isChecked)
        assertFalse(Prefs.getBoolean("pref_show_joystick", true))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.draw_over_other_apps_title), dialog.findViewById<TextView>(R.id.titleTextView).text.toString())
        dialog.findViewById<Button>(R.id.okButton).performClick()
        val request = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)

        // The user allows it on the system screen and comes back.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertTrue(settings.box(R.id.joystickCheckbox).isChecked)
        assertTrue(Prefs.getBoolean("pref_show_joystick", false))
        settings.click(R.id.joystickLayout)
        assertFalse(Prefs.getBoolean("pref_show_joystick", true))
    }

    @Test
    fun routingSpeedStaysBetweenOneAndTen() {
        val settings = start(SettingsActivity::class.java)
        assertEquals("1.0x", settings.text(R.id.routingSpeedTextView))
        settings.click(R.id.routingSpeedLayout)
        answerInput("25")
        assertEquals(10.0, Prefs.getDouble("pref_routing_speed1", 0.0), 0.0)
        assertEquals("10.0x", settings.text(R.id.routingSpeedTextView))
        settings.click(R.id.routingSpeedLayout)
        answerInput("0")
        assertEquals(1.0, Prefs.getDouble("pref_routing_speed1", 0.0), 0.0)
        settings.click(R.id.routingSpeedLayout)
        answerInput("2.5")
        assertEquals("2.5x", settings.text(R.id.routingSpeedTextView))
        // Not a number: the speed stays.
        settings.click(R.id.routingSpeedLayout)
        answerInput(".")
        assertEquals(2.5, Prefs.getDouble("pref_routing_speed1", 0.0), 0.0)
    }

    @Test
    fun mockingMethodAndJoystickTypeAndSizeDialogs() {
        Prefs.putBoolean("pref_is_secure_mocking", true)
        val settings = start(SettingsActivity::class.java)
        // Root mode needs a system app.
        assertFalse(settings.findViewById<View>(R.id.rootMockingLayout).isEnabled)

        fun pick(layout: Int, preselected: Int, choice: Int) {
            settings.click(layout)
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.findViewById<RadioButton>(preselected).isChecked)
            dialog.findViewById<RadioButton>(choice).performClick()
            assertFalse(dialog.isShowing)
        }
        pick(R.id.mockingMethodLayout, R.id.method1RadioButton, R.id.method3RadioButton)
        assertEquals(3, Prefs.getInt("pref_mocking_method", 0))
        assertEquals(app.getString(R.string.method_3), settings.text(R.id.mockingMethodTextView))
        pick(R.id.joystickTypeLayout, R.id.circleJoystickRadioButton, R.id.arrowsJoystickRadioButton)
        assertFalse(Prefs.getBoolean("is_circle_joystick", true))
        assertEquals(app.getString(R.string.arrow_joystick), settings.text(R.id.joystickTypeTextView))
        pick(R.id.joystickSizeLayout, R.id.normalJoystickRadioButton, R.id.bigJoystickRadioButton)
        assertTrue(Prefs.getBoolean("pref_is_big_joystick", false))
        assertEquals(app.getString(R.string.big), settings.text(R.id.joystickSizeTextView))
    }

    @Test
    fun saveDatabaseOnStorageAsksForPermissionsAndCopiesTheFavorites() {
        FavoriteRepository().addFavorite(FavoriteModel("Eiffel Tower", 48.8584, 2.2945, "today"))
        FavoriteRepository().addFavorite(FavoriteModel("Louvre", 48.8606, 2.3376, "today"))
        val settings = start(SettingsActivity::class.java)
        fun answerPermissionRequests() {
            for (f in settings.fragmentManager.fragments.filterIsInstance<PermissionRequester.RequestFragment>()) {
                f.onRequestPermissionsResult(42, arrayOf(), intArrayOf())
            }
            idle()
        }

        settings.click(R.id.saveDbOnStorageLayout)
        // One request a tap.
        assertEquals(1, settings.fragmentManager.fragments.filterIsInstance<PermissionRequester.RequestFragment>().size)
        answerPermissionRequests()
        assertFalse(Prefs.getBoolean("pref_is_save_db_on_storage", true))
        assertFalse(settings.box(R.id.saveDbOnStorageCheckbox).isChecked)

        settings.click(R.id.saveDbOnStorageLayout)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        answerPermissionRequests()
        assertTrue(Prefs.getBoolean("pref_is_save_db_on_storage", false))
        assertTrue(settings.box(R.id.saveDbOnStorageCheckbox).isChecked)
        assertTrue(File(Environment.getExternalStorageDirectory(), "FakeLocationExport/dbFakeLocationGPS").exists())
        // Each favorite is copied once.
        assertEquals(listOf("Eiffel Tower", "Louvre"), FavoriteRepository().getAllFavorites().map { it.address })
    }

    @Test
    fun gamingSettingsAndPrivacyPolicyOpen() {
        val settings = start(SettingsActivity::class.java)
        settings.click(R.id.gamingSettingsLayout)
        assertEquals(GamingSettingsActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        settings.click(R.id.privacyPolicyLayout)
        val link = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("http://policy.example/privacy-policy/", link.dataString)
    }

    @Test
    fun gamingSettingsStoreEachOption() {
        val gaming = start(GamingSettingsActivity::class.java)
        val rows = mapOf(
            R.id.hideScreenshotsLayout to "is_secure_from_screenshots",
            R.id.softbanLayout to "pref_show_softbaner1",
            R.id.realAltitudeLayout to "is_use_real_altitude",
            R.id.realBearingLayout to "pref_is_support_bearing",
            R.id.realSpeedLayout to "pref_is_support_speed")
        for ((row, key) in rows) {
            gaming.click(row)
            assertTrue(key, Prefs.getBoolean(key, false))
        }
        gaming.click(R.id.realSpeedLayout)
        assertFalse(Prefs.getBoolean("pref_is_support_speed", true))
        assertFalse(gaming.box(R.id.realSpeedCheckbox).isChecked)

        // Hidden from screenshots: the quick favorites screen is secure.
        val fast = start(FastFavoritesActivity::class.java)
        assertTrue(fast.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test
    fun removePlayServicesOpensTheRepairScreenOrThePlayServicesSettings() {
        val gaming = start(GamingSettingsActivity::class.java)
        gaming.click(R.id.removePlayServicesLayout)
        val settingsIntent = shadowOf(gaming).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settingsIntent.action)
        assertEquals("package:com.google.android.gms", settingsIntent.dataString)

        // Up-to-date Play services and a config with the tutorial: the repair screen.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"
            @Suppress("DEPRECATION")
            versionCode = 12688000
        })
        gaming.click(R.id.removePlayServicesLayout)
        assertEquals(RepairPlayServicesActivity::class.java.name, shadowOf(gaming).nextStartedActivity.component!!.className)
        // A config without the tutorial flag: the Play services settings.
        FakeLocationApplication.configMap = hashMapOf()
        gaming.click(R.id.removePlayServicesLayout)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(gaming).nextStartedActivity.action)
    }
}
