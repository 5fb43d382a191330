package io.fabric.sdk.android;

import android.util.Log;

public final class b implements k {
    /**
     * The threshold uses android.util.Log priorities (2 verbose, 3 debug, 4 info, 5 warn, 6
     * error). With 4, only info and above are logged.
     */
    private int a = 4;

    @Override
    public final boolean a(int level) {
        // A message passes when its level is at or above the threshold.
        return this.a <= level;
    }

    @Override
    public final void a(String tag, String msg, Throwable throwable) {
        if(this.a(3)) {
            Log.d(tag, msg, throwable);
        }
    }

    @Override
    public final void b(String tag, String msg, Throwable throwable) {
        if(this.a(5)) {
            Log.w(tag, msg, throwable);
        }
    }

    @Override
    public final void c(String tag, String msg, Throwable throwable) {
        if(this.a(6)) {
            Log.e(tag, msg, throwable);
        }
    }

    @Override
    public final void a(String tag, String message) {
        this.a(tag, message, ((Throwable)null));
    }

    @Override
    public final void d(String tag, String message) {
        this.b(tag, message, ((Throwable)null));
    }

    @Override
    public final void e(String tag, String message) {
        this.c(tag, message, ((Throwable)null));
    }

    @Override
    public final void b(String tag, String message) {
        if(this.a(2)) {
            Log.v(tag, message, ((Throwable) null));
        }
    }

    @Override
    public final void c(String tag, String message) {
        if(this.a(4)) {
            Log.i(tag, message, ((Throwable) null));
        }
    }

    /**
     * The level is passed straight to Log.println as its priority.
     */
    @Override
    public final void a(int level, String tag, String message) {
        if(this.a(level)) {
            Log.println(level, tag, message);
        }
    }
}
