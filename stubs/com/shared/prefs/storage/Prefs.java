// Stand-in for the shared-preferences helper library the app calls as Prefs: static reads and
// writes on the app's default SharedPreferences (package name + "_preferences").
package com.shared.prefs.storage;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {

    private static SharedPreferences preferences;

    private Prefs() {
    }

    /**
     * Called once from the Application's onCreate, before any read or write.
     */
    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private static SharedPreferences get() {
        if (preferences == null) {
            throw new IllegalStateException("Prefs.init(context) was not called");
        }
        return preferences;
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return get().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        get().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return get().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        get().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return get().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        get().edit().putLong(key, value).apply();
    }

    /**
     * Doubles are kept as the long of their raw bits, so no precision is lost.
     */
    public static double getDouble(String key, double defValue) {
        return Double.longBitsToDouble(get().getLong(key, Double.doubleToRawLongBits(defValue)));
    }

    public static void putDouble(String key, double value) {
        get().edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }
}
