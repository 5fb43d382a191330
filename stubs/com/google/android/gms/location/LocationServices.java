// Stand-in for Google Play services' LocationServices: the location API's name for
// GoogleApiClient.Builder.addApi and the fused provider, which hands on to Android's
// LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
