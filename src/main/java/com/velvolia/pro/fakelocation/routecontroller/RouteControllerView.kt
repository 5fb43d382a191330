/*
 * Shows a draggable floating controller over other apps that steps through a list of route points.
 * Each time the user presses previous or next, it mocks the device location at the current point.
 * showRoute() stores the points, attaches the window and calls refreshState(). refreshState() sets
 * the buttons' enabled states for the current index and passes that point to MockingLauncher. The
 * close button, or a missing or empty route, removes the window and sends AppService a
 * "stop_manual_routes" request, while touch events move the window by rewriting the shared layout
 * params.
 */
package com.velvolia.pro.fakelocation.routecontroller

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.google.android.gms.maps.model.LatLng
import com.velvolia.pro.fakelocation.AppService
import com.velvolia.pro.fakelocation.R
import com.velvolia.pro.fakelocation.mock.MockingLauncher
import com.velvolia.pro.fakelocation.util.AppUtils
import com.velvolia.pro.fakelocation.util.DisplayUtils

class RouteControllerView(context: Context) : FrameLayout(context) {

    private val windowManager: WindowManager?

    private val clickListener = View.OnClickListener { view ->

        when (view.id) {
            R.id.prevTextView -> {
                // The button enabling in refreshState() disables prev at index 0, which keeps this
                // from going below the first point.
                routeIndex--
                refreshState()
            }

            R.id.nextTextView -> {
                routeIndex++
                refreshState()
            }

            // The window is removed before the stop request, the same sequence refreshState() uses
            // for an empty route.
            R.id.closeImageButton -> {
                hideRoute()
                val intent = Intent(context, AppService::class.java)
                intent.putExtra("stop_manual_routes", true)
                ContextCompat.startForegroundService(context, intent)
            }
        }
    }

    private val width = FrameLayout.LayoutParams.WRAP_CONTENT
    private val height = FrameLayout.LayoutParams.WRAP_CONTENT

    /**
     * Shared by showRoute() for addView and by onTouchEvent(), which rewrites x and y on every
     * drag.
     */
    private val layoutParams = WindowManager.LayoutParams()

    /**
     * Finger position inside the view at ACTION_DOWN, subtracted during moves so the touched spot
     * stays under the finger.
     */
    private var touchDownX: Float = 0f
    private var touchDownY: Float = 0f
    private var touchRawX: Float = 0f
    private var touchRawY: Float = 0f

    private var prevButton: TextView? = null
    private var nextButton: TextView? = null

    /**
     * Becomes true once showRoute() gets past addView and false once hideRoute() gets past
     * removeView; an exception before the assignment leaves it unchanged.
     */
    private var running: Boolean = false

    val isRunning: Boolean
        get() = running

    private var routePoints: ArrayList<LatLng>? = null

    /**
     * Position in routePoints of the mocked point; showRoute() does not reset it.
     */
    private var routeIndex: Int = 0

    init {
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?

        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.controller_layout, this)

        // Companion field shared by all instances, subtracted from raw touch y while dragging.
        statusBarHeight = DisplayUtils.getStatusBarHeight(context)

        val paramType = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
            WindowManager.LayoutParams.TYPE_PRIORITY_PHONE
        else
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

        layoutParams.format = PixelFormat.TRANSLUCENT
        layoutParams.flags = AppUtils.windowFlags
        layoutParams.gravity = Gravity.START or Gravity.TOP
        layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT
        layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
        // x set to the full screen width pushes the window to the right side, and y starts a third
        // of the way down, e.g. 640 for a 1920-pixel-tall screen.
        layoutParams.x = DisplayUtils.getScreenWidth(context)
        layoutParams.y = DisplayUtils.getScreenHeight(context) / 3
        layoutParams.type = paramType


        findViewById<View>(R.id.closeImageButton).setOnClickListener(clickListener)

        prevButton = findViewById(R.id.prevTextView)
        // findViewById returns null when the layout lacks the id, so listeners are attached only
        // to buttons that exist.
        if (prevButton != null) {
            prevButton!!.setOnClickListener(clickListener)
        }
        nextButton = findViewById(R.id.nextTextView)
        if (nextButton != null) {
            nextButton!!.setOnClickListener(clickListener)
        }
    }

    /**
     * Points are stored before addView, so refreshState() sees them; any exception is logged and
     * skips the rest of the setup.
     */
    fun showRoute(routePoints: ArrayList<LatLng>) {
        try {
            this.routePoints = routePoints
            if (windowManager != null) {
                windowManager.addView(this, layoutParams)
            }
            running = true
            refreshState()
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
        }

    }

    private fun refreshState() {

        // A null or empty route cannot be stepped, so the controller closes itself and tells
        // AppService to stop manual routes.
        if (routePoints == null || routePoints!!.isEmpty()) {

            hideRoute()

            val intent = Intent(context, AppService::class.java)
            intent.putExtra("stop_manual_routes", true)
            ContextCompat.startForegroundService(context, intent)
            return
        }

        // With 3 points: index 0 gives prev off and next on; index 1 gives both on; index 2 gives
        // prev off, wait, prev on and next off plus the finished toast. With 1 point, index 0
        // disables both buttons and shows no toast, because this branch wins.
        if (routeIndex == 0) {
            prevButton?.isEnabled = false
            nextButton?.isEnabled = routePoints!!.size > 1
        } else if (routeIndex >= routePoints!!.size - 1) {
            prevButton?.isEnabled = true
            nextButton?.isEnabled = false
            Toast.makeText(context, context.resources.getString(R.string.routing_finished), Toast.LENGTH_LONG).show()
        } else {
            prevButton?.isEnabled = true
            nextButton?.isEnabled = true
        }

        try {
            // Mocking failures are only logged, so the controller stays on screen and usable.
            MockingLauncher.startLocationProviders(routePoints!![routeIndex], context)
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
        }
    }

    fun hideRoute() {
        try {
            // removeView throws for a view that is not attached; the empty catch ignores that and
            // leaves running unchanged.
            if (windowManager != null) {
                windowManager.removeView(this)
            }
            running = false
        } catch (ex: Exception) {

        }

    }

    // Drags the overlay along with the finger
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Example: a finger 40 px into the view at rawX 500 sets x to 460. The status bar height
        // is taken off rawY so window y is measured from below the status bar.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = event.x
                touchDownY = event.y
            }

            MotionEvent.ACTION_MOVE -> {
                touchRawX = event.rawX
                touchRawY = event.rawY - statusBarHeight

                layoutParams.x = (touchRawX - touchDownX).toInt()
                layoutParams.y = (touchRawY - touchDownY).toInt()
                if (windowManager != null) {
                    windowManager.updateViewLayout(this, layoutParams)
                }
            }
        }
        // Consuming every event, including ACTION_DOWN, is what keeps the following ACTION_MOVE
        // events coming to this view.
        return true
    }

    companion object {

        private var statusBarHeight: Int = 0
    }
}
