package io.fabric.sdk.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class a {
    private final Application a_3;
    private a_2 b;

    public a(Context context) {
        a_3 = (Application) context.getApplicationContext();
        // Activity lifecycle callbacks are only available from API 14 on
        if (Build.VERSION.SDK_INT >= 14) {
            b = new a_2(a_3);
        }
    }

    /**
     * Returns true only if a lifecycle callback was actually registered.
     */
    public final boolean a(final b listener) {
        return b != null && a_2.access$900(b, listener);
    }

    public final void a() {
        if (b != null) {
            a_2.access$1200(b);
        }
    }

    /**
     * Each hook defaults to a no-op, so subclasses override only what they need. a=created,
     * b=started, c=resumed, d=paused, e=stopped.
     */
    public abstract static class b {
        public void a(Activity activity) {
        }

        public void b(Activity activity) {
        }

        public void c(Activity activity) {
        }

        public void d(Activity activity) {
        }

        public void e(Activity activity) {
        }
    }

    static final class a_2 {
        private final Set<Application.ActivityLifecycleCallbacks> a = new HashSet<>();
        private final Application b;

        a_2(Application application) {
            b = application;
        }

        static boolean access$900(a_2 registry, final b listener) {
            if (registry.b != null) {
                Application.ActivityLifecycleCallbacks callback = new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public final void onActivityCreated(Activity activity, Bundle bundle) {
                        listener.a(activity);
                    }

                    @Override
                    public final void onActivityStarted(Activity activity) {
                        listener.b(activity);
                    }

                    @Override
                    public final void onActivityResumed(Activity activity) {
                        listener.c(activity);
                    }

                    @Override
                    public final void onActivityPaused(Activity activity) {
                        listener.d(activity);
                    }

                    @Override
                    public final void onActivityStopped(Activity activity) {
                        listener.e(activity);
                    }

                    // Destroy and save-instance-state events are not forwarded to the listener.
                    @Override
                    public final void onActivityDestroyed(Activity activity) {
                    }

                    @Override
                    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                    }
                };

                registry.b.registerActivityLifecycleCallbacks(callback);
                // The callback is kept so access$1200 can unregister it later.
                registry.a.add(callback);
                return true;
            }
            return false;
        }

        /**
         * Unregisters every callback added through access$900.
         */
        static void access$1200(a_2 registry) {
            for (Application.ActivityLifecycleCallbacks callback : registry.a) {
                registry.b.unregisterActivityLifecycleCallbacks(callback);
            }
        }
    }
}
