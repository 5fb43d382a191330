package io.fabric.sdk.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class a {
    private final Application application;
    private CallbacksRegistry callbacksRegistry;

    public a(Context context) {
        application = (Application) context.getApplicationContext();
        // Activity lifecycle callbacks are only available from API 14 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            callbacksRegistry = new CallbacksRegistry(application);
        }
    }

    /**
     * Returns true only if a lifecycle callback was actually registered.
     */
    public final boolean a(final b listener) {
        return callbacksRegistry != null && CallbacksRegistry.register(callbacksRegistry, listener);
    }

    public final void a() {
        if (callbacksRegistry != null) {
            CallbacksRegistry.unregisterAll(callbacksRegistry);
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

    static final class CallbacksRegistry {
        private final Set<Application.ActivityLifecycleCallbacks> callbacks = new HashSet<>();
        private final Application application;

        CallbacksRegistry(Application application) {
            this.application = application;
        }

        static boolean register(CallbacksRegistry registry, final b listener) {
            if (registry.application != null) {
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

                registry.application.registerActivityLifecycleCallbacks(callback);
                // The callback is kept so unregisterAll can unregister it later.
                registry.callbacks.add(callback);
                return true;
            }
            return false;
        }

        /**
         * Unregisters every callback added through register.
         */
        static void unregisterAll(CallbacksRegistry registry) {
            for (Application.ActivityLifecycleCallbacks callback : registry.callbacks) {
                registry.application.unregisterActivityLifecycleCallbacks(callback);
            }
        }
    }
}
