/*
 * Drives one platform test provider from the app's stored preferences. a() makes sure the provider
 * exists and is enabled, then sets a fresh Location built by storedLocation; b() removes the
 * provider. addProvider and storedLocation read the same three preferences, so the provider
 * declares altitude, speed and bearing support exactly for the fields that storedLocation fills.
 * Each successful a() also records the push time in preferences.
 */
package io.reactivex.disposables;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;

import com.pixplicity.easyprefs.library.Prefs;
import com.velvolia.pro.fakelocation.FakeLocationApplication;

import java.util.Random;

/**
 * The app's mock location provider for one provider name ("gps", "network"): a() makes that
 * provider report the stored point, b() removes the mock.
 */
public final class c {

    private static final String TAG = "MockProvider";

    private final String providerName;
    private final LocationManager locationManager;

    public c(String providerName, Context context) {
        this.providerName = providerName;
        // a() and b() return early if this is null.
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Adds (if missing) and enables the test provider and sets its location to the stored point,
     * then stores the time of this mock. Failures (e.g. the app is not the mock location app) are
     * logged only.
     */
    public void a() {
        if (locationManager == null) {
            return;
        }
        try {
            try {
                locationManager.setTestProviderEnabled(providerName, true);
            } catch (IllegalArgumentException missing) {
                // Not a test provider yet, or removed since.
                addProvider();
                // Retried once after adding; a second failure reaches the outer catch and is only
                // logged.
                locationManager.setTestProviderEnabled(providerName, true);
            }
            locationManager.setTestProviderLocation(providerName, storedLocation());
            // Reached only after a successful set, since a failed set throws before this line.
            Prefs.putLong("pref_last_mocked_time", System.currentTimeMillis());
        } catch (Exception e) {
            Log.e(TAG, "Mocking " + providerName + " failed: " + e);
        }
    }

    /**
     * Removes the test provider; one that is not there is no error.
     */
    public void b() {
        if (locationManager == null) {
            return;
        }
        try {
            locationManager.removeTestProvider(providerName);
        } catch (Exception ignored) {
        }
    }

    private void addProvider() {
        // The four false flags are requiresNetwork, requiresSatellite, requiresCell and
        // hasMonetaryCost, followed by altitude, speed and bearing support.
        locationManager.addTestProvider(providerName, false, false, false, false,
                Prefs.getBoolean("is_use_real_altitude", false),
                Prefs.getBoolean("pref_is_support_speed", false),
                Prefs.getBoolean("pref_is_support_bearing", false),
                Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
    }

    private Location storedLocation() {
        Location location = new Location(providerName);
        // With no stored point, both coordinates default to 0.0.
        location.setLatitude(Prefs.getDouble("pref_last_latitude", 0.0));
        location.setLongitude(Prefs.getDouble("pref_last_longitude", 0.0));
        if (Prefs.getBoolean("is_use_real_altitude", false)) {
            location.setAltitude(Prefs.getDouble("pref_real_altitude", 0.0));
        }
        if (Prefs.getBoolean("pref_is_support_speed", false)) {
            // Speed and bearing come from the shared joystick values and are narrowed to float.
            location.setSpeed((float) FakeLocationApplication.getSpeedValue());
        }
        if (Prefs.getBoolean("pref_is_support_bearing", false)) {
            location.setBearing((float) FakeLocationApplication.getBearingValue());
        }
        // 1 to 10 metres, like a good GPS fix.
        location.setAccuracy(1 + new Random().nextInt(10));
        // Both timestamps are set because the platform refuses a test location without them as
        // incomplete.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
