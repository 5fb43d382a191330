/*
 * Builds Retrofit services with Gson for two servers; a system property read at build time can
 * override each base URL. For elevation, an override becomes the base URL and also adds an
 * interceptor that rewrites every request's scheme, host and port. Requests that carry their own
 * absolute URL therefore go to the override too, keeping their path and query. For the API, an
 * override only replaces the base URL. parse turns unset, empty or malformed values into null, so
 * the built-in URL is used.
 */
package io.reactivex.internal.operators.flowable;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's Retrofit client factory. System properties point the clients at another server
 * (e.g. one on this machine): "elevation.base.url" redirects every elevation request to its
 * scheme, host and port, "api.base.url" replaces the app's API base URL.
 */
public final class FlowableInternalHelper {

    public static final String ELEVATION_BASE_URL_PROPERTY = "elevation.base.url";
    public static final String API_BASE_URL_PROPERTY = "api.base.url";

    private static final String ELEVATION_BASE_URL = "https://api.open-elevation.com/api/v1/";
    private static final String API_BASE_URL = "https://api.fakelocation.example/";

    /**
     * Client for the elevation lookups, whose requests name their own absolute URL.
     */
    public <T> T a(Class<T> service) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        final HttpUrl redirect = parse(System.getProperty(ELEVATION_BASE_URL_PROPERTY));
        if (redirect != null) {
            client.addInterceptor(chain -> {
                Request request = chain.request();
                HttpUrl url = request.url().newBuilder()
                        .scheme(redirect.scheme())
                        .host(redirect.host())
                        .port(redirect.port())
                        .build();
                return chain.proceed(request.newBuilder().url(url).build());
            });
        }
        return new Retrofit.Builder()
                .baseUrl(redirect != null ? redirect : HttpUrl.parse(ELEVATION_BASE_URL))
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(service);
    }

    /**
     * Client for the app's own API (relative paths such as "check").
     */
    public <T> T b(Class<T> service) {
        // The property is read on each call, so a value set later applies to services built after
        // it.
        HttpUrl baseUrl = parse(System.getProperty(API_BASE_URL_PROPERTY));
        return new Retrofit.Builder()
                .baseUrl(baseUrl != null ? baseUrl : HttpUrl.parse(API_BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(service);
    }

    /**
     * Null for an unset or malformed URL; a path is made to end with "/" as Retrofit needs.
     */
    private static HttpUrl parse(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        // Example: a value ending in "/api" gains a trailing slash and becomes "/api/";
        // HttpUrl.parse returns null for text that is not an http or https URL.
        return HttpUrl.parse(url.endsWith("/") ? url : url + "/");
    }
}
