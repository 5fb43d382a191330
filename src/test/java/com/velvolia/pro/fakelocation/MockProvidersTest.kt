/*
 * Checks the location providers against Robolectric's LocationManager:
 * MockingLauncher.startLocationProviders must put one point on both gps and network, and
 * stopMocking must remove every test provider. The second test drives a single c object through
 * a(), a removal done directly on the manager, a() again and two b() calls, with the stored
 * latitude and altitude in preferences.
 */
package com.velvolia.pro.fakelocation

import android.content.Context
import android.location.LocationManager
import com.google.android.gms.maps.model.LatLng
import com.pixplicity.easyprefs.library.Prefs
import com.velvolia.pro.fakelocation.mock.MockingLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class MockProvidersTest {
    @Test
    fun providersReportTheStoredPointUntilStopped() {
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        MockingLauncher.startLocationProviders(LatLng(48.85, 2.35), context)
        // Both provider names must report the same latitude and longitude.
        for (name in listOf("gps", "network")) {
            assertEquals(48.85, manager.getLastKnownLocation(name)!!.latitude, 1e-9)
            assertEquals(2.35, manager.getLastKnownLocation(name)!!.longitude, 1e-9)
        }
        MockingLauncher.stopMocking(context)
        assertTrue(Shadow.extract<ShadowTestProviderLocationManager>(manager).testProviders.isEmpty())
    }

    @Test
    fun providerRemovedBehindItsBackIsAddedAgainWithTheRealAltitude() {
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // These stored values are what the gps location must report after the second a().
        Prefs.putDouble("pref_last_latitude", 48.85)
        Prefs.putBoolean("is_use_real_altitude", true)
        Prefs.putDouble("pref_real_altitude", 35.5)
        val gps = io.reactivex.disposables.c("gps", context)
        gps.a()
        // As the indirect thread's stop does, without telling the provider.
        manager.removeTestProvider("gps")
        // The test provider was removed without the object being told, yet after this call gps
        // must report a location again.
        gps.a()
        assertEquals(48.85, manager.getLastKnownLocation("gps")!!.latitude, 1e-9)
        // Real altitude is on, so the reported altitude must be the stored 35.5.
        assertEquals(35.5, manager.getLastKnownLocation("gps")!!.altitude, 0.0)
        assertTrue(Prefs.getLong("pref_last_mocked_time", 0L) > 0)
        gps.b()
        // A second b() must not throw, and afterwards no test provider may remain.
        gps.b()
        assertTrue(Shadow.extract<ShadowTestProviderLocationManager>(manager).testProviders.isEmpty())
    }
}
