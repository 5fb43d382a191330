package io.fabric.sdk.android;

import android.util.Log;

public final class b implements k {
    /**
     * The threshold uses android.util.Log priorities. With INFO, only info and above are logged.
     */
    private int logLevel = Log.INFO;

    @Override
    public final boolean a(int level) {
        // A message passes when its level is at or above the threshold.
        return this.logLevel <= level;
    }

    @Override
    public final void a(String tag, String msg, Throwable throwable) {
        if(this.a(Log.DEBUG)) {
            Log.d(tag, msg, throwable);
        }
    }

    @Override
    public final void b(String tag, String msg, Throwable throwable) {
        if(this.a(Log.WARN)) {
            Log.w(tag, msg, throwable);
        }
    }

    @Override
    public final void c(String tag, String msg, Throwable throwable) {
        if(this.a(Log.ERROR)) {
            Log.e(tag, msg, throwable);
        }
    }

    @Override
    public final void a(String tag, String message) {
        this.a(tag, message, null);
    }

    @Override
    public final void d(String tag, String message) {
        this.b(tag, message, null);
    }

    @Override
    public final void e(String tag, String message) {
        this.c(tag, message, null);
    }

    @Override
    public final void b(String tag, String message) {
        if(this.a(Log.VERBOSE)) {
            Log.v(tag, message, null);
        }
    }

    @Override
    public final void c(String tag, String message) {
        if(this.a(Log.INFO)) {
            Log.i(tag, message, null);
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
