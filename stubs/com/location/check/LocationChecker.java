// Stand-in for the mock-location check library: a location is valid unless Android reports it as
// coming from a mock provider (before API 18, which has no such flag: unless the "allow mock
// locations" setting is on).
package com.location.check;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;

public final class LocationChecker {

    private LocationChecker() {
    }

    @SuppressWarnings("deprecation")
    public static boolean isLocationValid(Context context, Location location) {
        if (Build.VERSION.SDK_INT >= 31) {
            return !location.isMock();
        }
        if (Build.VERSION.SDK_INT >= 18) {
            return !location.isFromMockProvider();
        }
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0) == 0;
    }
}
