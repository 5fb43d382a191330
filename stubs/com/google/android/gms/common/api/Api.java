// Stand-in for Google Play services' Api: names an API (such as LocationServices.API) given to
// GoogleApiClient.Builder.addApi; it carries nothing.
package com.google.android.gms.common.api;

public final class Api {
}
