// Stand-in for Google Play services' FusedLocationProviderApi: requests are handed on to
// Android's LocationManager, listening on its gps and network providers (those the device has)
// and forwarding every fix to the Play services LocationListener.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, Registration> registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * A new request for the same listener replaces the previous one.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        // The client does not have to be connected here, while the library throws
        // IllegalStateException when it is not.
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        for (String provider : PROVIDERS) {
            if (manager.getAllProviders().contains(provider)) {
                // Only the interval reaches the LocationManager, with a minimum distance of 0, so
                // priority and fastest interval are ignored.
                manager.requestLocationUpdates(provider, request.getInterval(), 0f, forwarder, Looper.getMainLooper());
            }
        }
        registrations.put(listener, new Registration(manager, forwarder));
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Registration registration = registrations.remove(listener);
        if (registration != null) {
            registration.manager.removeUpdates(registration.forwarder);
        }
    }

    private static final class Registration {
        final LocationManager manager;
        final android.location.LocationListener forwarder;

        Registration(LocationManager manager, android.location.LocationListener forwarder) {
            this.manager = manager;
            this.forwarder = forwarder;
        }
    }
}
