// Stand-in for an outside class the app calls as com.b.a.a (a(activity) at the splash, b(activity)
// on the map screen). Nothing in the code tells what it does, so both calls do nothing.
package com.b.a;

import android.app.Activity;

public final class a {

    private a() {
    }

    public static void a(Activity activity) {
    }

    public static void b(Activity activity) {
    }
}
