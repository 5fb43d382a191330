/*
 * Runs the overlays inside a foreground service and records which of them are showing, so it can
 * decide when to stop and what to restore. Commands in onStartCommand set the joystick flag,
 * create or drop the autofix view, and replace the route view, keeping the last route's points in
 * routePoints. After each command, isShowingAnything decides whether the service stops. onDestroy
 * uses the same check to tell a stop command from an unexpected end; on an unexpected end it
 * broadcasts a restart intent carrying the same extras the commands use.
 */
package com.velvolia.pro.fakelocation

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.maps.model.LatLng
import com.velvolia.pro.fakelocation.joystick.JoystickController
import com.velvolia.pro.fakelocation.routecontroller.RouteControllerView
import com.velvolia.pro.fakelocation.secury_mocking.AutofixOverlayView
import com.velvolia.pro.fakelocation.util.AppUtils

/**
 * Foreground service that runs the overlays: joystick, autofix timer and manual route. Each
 * command arrives as a boolean extra; the service stops itself when nothing is left showing.
 */
class AppService : Service() {
    private var joystickShown = false
    private var autofixView: AutofixOverlayView? = null
    private var routeView: RouteControllerView? = null
    /**
     * Kept beside routeView so that onDestroy can pass the route on to the restart intent.
     */
    private var routePoints: ArrayList<LatLng>? = null

    private val isShowingAnything: Boolean
        get() = joystickShown || autofixView != null || routeView?.isRunning == true

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        AppUtils.showForegroundNotification(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start through startForegroundService must be answered with startForeground.
        AppUtils.showForegroundNotification(this)
        if (intent != null) {
            // Several extras in one intent are handled in this order, so an intent with both
            // start_joystick and stop_joystick ends with the joystick stopped.
            if (intent.getBooleanExtra("start_joystick", false)) {
                startJoystick()
            }
            if (intent.getBooleanExtra("stop_joystick", false)) {
                stopJoystick()
            }
            if (intent.getBooleanExtra("start_or_stop_joystick", false)) {
                if (joystickShown) stopJoystick() else startJoystick()
            }
            if (intent.getBooleanExtra("start_autofix", false)) {
                // A second start_autofix reuses the existing view and only calls show again.
                if (autofixView == null) {
                    autofixView = AutofixOverlayView(this)
                }
                autofixView!!.show()
            }
            if (intent.getBooleanExtra("stop_autofix", false)) {
                autofixView?.hide()
                autofixView = null
            }
            if (intent.getBooleanExtra("start_manual_routes", false)) {
                val points = intent.getParcelableArrayListExtra<LatLng>(EXTRA_ROUTE_POINTS)
                // A start without points is ignored and leaves any current route showing.
                if (points != null) {
                    // A new route replaces the one showing.
                    routeView?.hideRoute()
                    routePoints = points
                    routeView = RouteControllerView(this)
                    routeView!!.showRoute(points)
                }
            }
            if (intent.getBooleanExtra("stop_manual_routes", false)) {
                routeView?.hideRoute()
                routeView = null
                routePoints = null
            }
        }
        // A null intent, such as a sticky restart delivers, changes nothing, so the service stops
        // here if nothing was showing.
        if (!isShowingAnything) {
            stopForeground(true)
            stopSelf()
        }
        return START_STICKY
    }

    private fun startJoystick() {
        val controller = JoystickController.getInstance()
        controller.setContext(this)
        controller.start()
        joystickShown = true
    }

    private fun stopJoystick() {
        JoystickController.getInstance().stop()
        joystickShown = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // The normal path after a stop command emptied everything, so nothing is restored.
        if (!isShowingAnything) {
            stopForeground(true)
            return
        }
        // Ended without a stop command: RestartService starts the service again with what was
        // showing. This instance's overlays are removed so that they are shown only once.
        val restartIntent = Intent("RestartAppService")
        // Each overlay still showing adds its start extra and is torn down here, before the
        // broadcast.
        if (joystickShown) {
            restartIntent.putExtra("start_joystick", true)
            stopJoystick()
        }
        if (autofixView != null) {
            restartIntent.putExtra("start_autofix", true)
            autofixView?.hide()
            autofixView = null
        }
        if (routeView?.isRunning == true) {
            restartIntent.putExtra("start_manual_routes", true)
            // The points from the last start_manual_routes go along, so the restarted service
            // rebuilds the same route.
            restartIntent.putParcelableArrayListExtra(EXTRA_ROUTE_POINTS, routePoints)
            routeView?.hideRoute()
            routeView = null
        }
        AppUtils.sendBroadcastToReceivers(this, restartIntent)
    }

    companion object {
        /**
         * The route's points (ArrayList of LatLng) that come with "start_manual_routes".
         */
        const val EXTRA_ROUTE_POINTS = "route_points"
    }
}
