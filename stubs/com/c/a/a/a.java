// Stand-in for the preferences helper the app calls as com.c.a.a.a: the same store as
// com.shared.prefs.storage.Prefs under short names; a(key, default) reads, b(key, value) writes.
package com.c.a.a;

import com.shared.prefs.storage.Prefs;

public final class a {

    private a() {
    }

    public static boolean a(String key, boolean defValue) {
        return Prefs.getBoolean(key, defValue);
    }

    public static int a(String key, int defValue) {
        return Prefs.getInt(key, defValue);
    }

    public static long a(String key, long defValue) {
        return Prefs.getLong(key, defValue);
    }

    public static double a(String key, double defValue) {
        return Prefs.getDouble(key, defValue);
    }

    public static void b(String key, boolean value) {
        Prefs.putBoolean(key, value);
    }

    public static void b(String key, int value) {
        Prefs.putInt(key, value);
    }

    public static void b(String key, long value) {
        Prefs.putLong(key, value);
    }

    public static void b(String key, double value) {
        Prefs.putDouble(key, value);
    }
}
