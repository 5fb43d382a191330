/*
 * Starts and stops location mocking and picks one of several routes from stored preferences.
 * startMocking saves the requested point and always starts FastToolsService in the foreground. It
 * starts AppService only when a joystick or autofix extra was added, then hands off to a
 * MockLocationThread, a SystemAppThread or startLocationProviders. Both thread references live in
 * FakeLocationApplication and are shared between start and stop. stopMocking stops and clears both
 * threads, then calls b() on objects built for the same two provider names that
 * startLocationProviders calls a() on.
 */
package com.velvolia.pro.fakelocation.mock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.pixplicity.easyprefs.library.Prefs
import com.velvolia.pro.fakelocation.AppService
import com.velvolia.pro.fakelocation.FakeLocationApplication
import com.velvolia.pro.fakelocation.FastToolsService
import com.velvolia.pro.fakelocation.joystick.MockLocationThread
import com.velvolia.pro.fakelocation.joystick.SystemAppThread
import com.velvolia.pro.fakelocation.secury_mocking.SecureMockingActivity

object MockingLauncher {

    fun startMocking(latLng: LatLng?, context: Context?) {
        println("Mocking started")
        // A null point leaves the previously saved pref_last_latitude and pref_last_longitude
        // untouched.
        if (latLng != null) {
            Prefs.putDouble("pref_last_latitude", latLng.latitude)
            Prefs.putDouble("pref_last_longitude", latLng.longitude)
        }
        val serviceIntent = Intent(context, AppService::class.java)
        if (Prefs.getBoolean("pref_show_joystick", true)) {
            serviceIntent.putExtra("start_joystick", true)
        }
        val fastToolIntent = Intent(context, FastToolsService::class.java)
        fastToolIntent.putExtra("start_fast_tools", true)
        // A null context throws here, after the coordinates were already saved. Past this line the
        // smart cast lets context be used as non-null.
        ContextCompat.startForegroundService(context!!, fastToolIntent)
        if (Prefs.getBoolean("pref_is_secure_mocking", false) &&
            Prefs.getBoolean("pref_is_autofix", true)) {
            serviceIntent.putExtra("start_autofix", true)
        }
        // AppService starts only if at least one extra was added. With the joystick off and
        // autofix off, extras is null and the start is skipped. With the joystick off and both
        // secure mocking and autofix on, only start_autofix is set and the service still starts.
        if (serviceIntent.extras?.isEmpty == false) {
            ContextCompat.startForegroundService(context, serviceIntent)
        }
        // A running indirect-mocking thread falls through to the checks below
        if (Prefs.getBoolean("pref_is_indirect_mocking", false)) {
            // A missing or dead thread is replaced and started, and the method then returns before
            // any system-app or provider setup.
            if (FakeLocationApplication.mockLocationThread == null ||
                !FakeLocationApplication.mockLocationThread!!.isAlive) {
                FakeLocationApplication.mockLocationThread = MockLocationThread(context.applicationContext)
                FakeLocationApplication.mockLocationThread!!.start()
                return
            }
        }
        // In this branch both outcomes return. When the system-app thread is already alive,
        // providers start directly; otherwise SystemAppThread is started instead.
        if (Prefs.getBoolean("is_system_app", false)) {
            if (FakeLocationApplication.systemAppThread?.isAlive == true)
                startLocationProviders(null, context)
            else {
                FakeLocationApplication.systemAppThread = SystemAppThread(context.applicationContext)
                FakeLocationApplication.systemAppThread!!.start()
            }
            return
        }
        // Reached only when system-app mode is off, which includes indirect mode whose thread was
        // already alive.
        startLocationProviders(null, context)
    }

    @JvmStatic
    fun startLocationProviders(latLng: LatLng?, context: Context?) {
        println("Mocking started")
        if (latLng != null) {
            Prefs.putDouble("pref_last_latitude", latLng.latitude)
            Prefs.putDouble("pref_last_longitude", latLng.longitude)
        }
        if (Prefs.getBoolean("pref_is_secure_mocking", false)) {
            // In multi-window mode the providers are started directly instead of the activity
            if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && context is Activity? &&
                        (context?.isInMultiWindowMode)!!)) {
                // The launch is skipped when the activity is already visible. Either way the
                // method returns without starting providers.
                if (!(FakeLocationApplication.isSecureMockingActivityVisible)) {
                    val activityIntent = Intent(context, SecureMockingActivity::class.java)
                    // NEW_TASK is required because context need not be an Activity. CLEAR_TASK
                    // clears the existing task before the activity starts.
                    activityIntent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                                Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    context?.startActivity(activityIntent)
                }
                return
            }
        }
        // One c object is built for "gps" and one for "network", and a() is called on each. A null
        // context skips both calls.
        val gpsMockingLocationProvider = context?.let { io.reactivex.disposables.c("gps", it) }
        val networkMockingLocationProvider = context?.let { io.reactivex.disposables.c("network", it) }
        gpsMockingLocationProvider?.a()
        networkMockingLocationProvider?.a()
    }

    @JvmStatic
    fun stopMocking(context: Context?) {
        // Clearing the shared references lets the next startMocking create fresh threads, because
        // it checks for null or dead threads.
        FakeLocationApplication.mockLocationThread?.stopMocking()
        FakeLocationApplication.mockLocationThread = null
        FakeLocationApplication.systemAppThread?.stopMocking()
        FakeLocationApplication.systemAppThread = null
        // Fresh c objects are built for the same two provider names, and b() is called on each,
        // matching the a() calls in startLocationProviders.
        val gpsMockingLocationProvider = context?.let { io.reactivex.disposables.c("gps", it) }
        val networkMockingLocationProvider = context?.let { io.reactivex.disposables.c("network", it) }
        gpsMockingLocationProvider?.b()
        networkMockingLocationProvider?.b()
    }
}
