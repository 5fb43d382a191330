/*
 * Runs on its own thread, creates one mock provider each for gps and network, and makes both
 * report the stored point every second. The volatile running flag, together with the interrupt in
 * stopMocking, lets another thread end the loop within one pass.
 */
package com.velvolia.pro.fakelocation.joystick

import android.content.Context
import android.location.LocationManager
import io.reactivex.disposables.c

/**
 * Root / system-app mocking: pushes the stored point through the gps and network mock providers
 * once a second until stopped, so moves of the stored point (joystick) reach the device.
 */
class SystemAppThread(context: Context) : Thread("SystemAppThread") {
    /**
     * The application context is kept so that this long-lived thread does not hold on to a screen.
     */
    private val appContext: Context = context.applicationContext ?: context

    @Volatile
    private var running = true

    override fun run() {
        val gpsProvider = c(LocationManager.GPS_PROVIDER, appContext)
        val networkProvider = c(LocationManager.NETWORK_PROVIDER, appContext)
        while (running) {
            gpsProvider.a()
            networkProvider.a()
            try {
                sleep(PUSH_INTERVAL_MS)
            } catch (e: InterruptedException) {
                // Woken by stopMocking; the loop checks running.
            }
        }
    }

    /**
     * Ends the pushing; the providers keep the last point until removed.
     */
    fun stopMocking() {
        running = false
        // The interrupt cuts the sleep short, so the thread ends at once instead of after up to a
        // second.
        interrupt()
    }

    companion object {
        private const val PUSH_INTERVAL_MS = 1000L
    }
}
