// Stand-in for the Crashlytics crash-reporting SDK: nothing is reported anywhere; exceptions and
// messages go to Android's log through the first commit's io.fabric.sdk.android.b logger.
package com.crashlytics.android;

import io.fabric.sdk.android.b;
import io.fabric.sdk.android.k;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static final k LOGGER = new b();

    private Crashlytics() {
    }

    /**
     * Logged at error level with the stack trace.
     */
    public static void logException(Throwable throwable) {
        LOGGER.c(TAG, "Logged exception", throwable);
    }

    /**
     * Logged at info level; a null message is logged as "null".
     */
    public static void log(String message) {
        LOGGER.c(TAG, String.valueOf(message));
    }

    /**
     * The app's second name for log(String).
     */
    public static void a(String message) {
        log(message);
    }
}
