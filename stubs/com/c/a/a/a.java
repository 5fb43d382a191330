// Stand-in for the preferences helper the app calls as com.c.a.a.a: the same store as EasyPrefs'
// Prefs under short names; a(key, default) reads, b(key, value) writes.
package com.c.a.a;

import com.pixplicity.easyprefs.library.Prefs;

public final class a {

    private a() {
    }

    public static boolean a(String key, boolean defValue) {
        return Prefs.getBoolean(key, defValue);
    }

    public static void b(String key, boolean value) {
        Prefs.putBoolean(key, value);
    }
}
