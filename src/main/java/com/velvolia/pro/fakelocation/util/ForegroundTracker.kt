/*
 * Tracks whether any of the app's activities is in the foreground by registering itself as the
 * application's activity lifecycle callbacks. A resume marks the app foreground at once. A pause
 * marks it background only if no resume clears the paused flag within a short delay posted on a
 * handler. One shared instance is made by getOrCreate, and getInstance returns null until that has
 * run.
 */
package com.velvolia.pro.fakelocation.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.util.Log

import io.reactivex.i
import io.reactivex.j

import java.util.concurrent.CopyOnWriteArrayList

class ForegroundTracker : Application.ActivityLifecycleCallbacks {

    interface RequestCallback<R : Any> {
        @Throws(Exception::class)
        fun loadFirst(): R

        @Throws(Exception::class)
        fun loadSecond(): R

        @Throws(Exception::class)
        fun loadThird(): R

        @Throws(Exception::class)
        fun loadFourth(): R

        @Throws(Exception::class)
        fun loadFifth(): R

        @Throws(Exception::class)
        fun loadSixth(): R

        @Throws(Exception::class)
        fun loadSeventh(): R

        fun loadEighth(): R

        @Throws(Exception::class)
        fun getSingle() : j

        fun getCompletable() : i
    }

    private var foreground = false
    /**
     * Set by every resume and pause; the delayed check reads it to see whether another activity
     * resumed in the meantime.
     */
    private var paused = true

    /**
     * Bound to the looper of the thread that builds the tracker, so getOrCreate must run on a
     * thread that has one.
     */
    private val handler = Handler()
    private val listeners = CopyOnWriteArrayList<RequestCallback<out Any>>()

    fun isForeground(): Boolean = foreground

    override fun onActivityResumed(activity: Activity) {
        paused = false
        // Read before foreground is set, so "went foreground" is logged only on the resume that
        // ends a background period.
        val wasBackground = !foreground
        foreground = true
        if (wasBackground) {
            Log.i(TAG, "went foreground")
            for (listener in listeners) {
            }
        } else {
            Log.i(TAG, "still foreground")
        }
    }

    override
    fun onActivityStopped(activity: Activity) {
    }

    override
    fun onActivityPaused(activity: Activity) {
        paused = true

        // Only report background if no other activity resumed within the delay.
        handler.postDelayed({
            // Example: activity A pauses at 0 ms and B resumes at 100 ms, so at 500 ms paused is
            // false and foreground stays true.
            if (isForeground() && paused) {
                foreground = false
                Log.i(TAG, "went background")
                for (listener in listeners) {
                }
            } else {
                Log.i(TAG, "still foreground")
            }
        }, BACKGROUND_DELAY_MS)
    }

    override
    fun onActivityStarted(activity: Activity) {
    }

    override
    fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
    }

    override
    fun onActivityDestroyed(activity: Activity) {
    }

    override
    fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }


    companion object {

        private val TAG = ForegroundTracker::class.java.name

        private var instance: ForegroundTracker? = null

        private const val BACKGROUND_DELAY_MS = 500L

        /** The tracker getOrCreate made, or null before the first getOrCreate. */
        fun getInstance(): ForegroundTracker? = instance

        fun getOrCreate(application: Application): ForegroundTracker? {
            // Locking on the class keeps concurrent first calls from creating and registering two
            // trackers.
            synchronized(ForegroundTracker::class.java) {
                if (instance == null) {
                    instance = ForegroundTracker()
                    application.registerActivityLifecycleCallbacks(instance)
                }
            }
            return instance
        }
    }
}
