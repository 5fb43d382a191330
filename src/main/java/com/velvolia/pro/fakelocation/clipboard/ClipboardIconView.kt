/*
 * Draws a draggable icon as a system overlay window that holds one latitude and longitude pair.
 * showAt adds the view to the WindowManager, stores the coordinates and starts a five second timer
 * whose finish hides it; hide removes the view again. Tapping the image hides the icon and opens
 * GpsActivity with the stored coordinates. Dragging moves the window by updating its layout
 * parameters.
 */
package com.velvolia.pro.fakelocation.clipboard

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.CountDownTimer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import com.velvolia.pro.fakelocation.R
import com.velvolia.pro.fakelocation.util.AppUtils
import com.velvolia.pro.fakelocation.util.DisplayUtils
import com.velvolia.pro.fakelocation.views.activity.GpsActivity

/**
 * Clipboard copy icon which is displayed when coordinate address copied to clipboard and link which shows applied location in GPS screen.
 */
class ClipboardIconView(context: Context) : FrameLayout(context) {
    /**
     * Tracks whether the view is attached; it changes only after addView or removeView succeeds,
     * so a failed call leaves it as it was.
     */
    private var shown = false
    private var latitude: Double? = null
    private var longitude: Double? = null

    private val windowManager: WindowManager?
    private val width: Int
    private val height: Int

    private val layoutParams: WindowManager.LayoutParams
    private var autoHideTimer: CountDownTimer? = null
    private var downX: Float = 0F
    private var downY: Float = 0F
    private var touchRawX: Float = 0F
    private var touchRawY: Float = 0F

    companion object {
        /**
         * Shared by all instances and refreshed by each constructor; onTouchEvent reads it.
         */
        private var statusBarHeight: Int = 0
    }

    init {
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        width = WindowManager.LayoutParams.WRAP_CONTENT
        height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams = WindowManager.LayoutParams()
        LayoutInflater.from(context).inflate(R.layout.clipboard_icon_layout, this)
        statusBarHeight = DisplayUtils.getStatusBarHeight(context)
        // Overlay window type depends on the API level
        val layoutType = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) WindowManager.LayoutParams.TYPE_PHONE else WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        layoutParams.let {
            it.format = PixelFormat.TRANSLUCENT
            it.flags = AppUtils.windowFlags
            it.gravity = Gravity.TOP or Gravity.START
            it.width = width
            it.height = height
        }
        layoutParams.let {
            // The window starts at the right screen edge, halfway down, and the user can drag it
            // from there.
            it.x = DisplayUtils.getScreenWidth(context)
            it.y = DisplayUtils.getScreenHeight(context) / 2
            it.type = layoutType
        }
        // The interval equals the total time, so onTick does no work and onFinish hides the icon
        // once, five seconds after start.
        autoHideTimer = object : CountDownTimer(5000, 5000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                hide()
            }
        }
        findViewById<View>(R.id.imageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hide()
                autoHideTimer?.cancel()
                val gpsIntent = Intent(context, GpsActivity::class.java)
                gpsIntent.putExtra("pref_last_latitude", latitude)
                gpsIntent.putExtra("pref_last_longitude", longitude)
                // The context can be a service, which needs FLAG_ACTIVITY_NEW_TASK to start an
                // activity; CLEAR_TOP removes activities above an existing GpsActivity.
                gpsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                gpsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(gpsIntent)
            }
        })
    }


    fun isShowing(): Boolean {
        return this.shown
    }
    fun showAt(latitude: Double, longitude: Double) {
        try {
            this.latitude = latitude
            this.longitude = longitude
            // Adding a view that is already attached makes addView throw, and the catch swallows
            // it, so callers check isShowing first, as showClipOverlay does.
            windowManager?.addView(this, layoutParams)
            this.shown = true
            autoHideTimer?.start()
        } catch (exception: Exception) {
        }

    }

    fun hide() {
        try {
            windowManager?.removeView(this)
            this.shown = false
        } catch (exception: Exception) {
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // Records where inside the view the finger went down, so a drag keeps that point under
            // the finger.
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                touchRawX = event.rawX
                // Example: a raw point of (500, 900), a status bar of 60 and a down point of (20,
                // 30) move the window to x 480, y 810.
                touchRawY = event.rawY - statusBarHeight
                layoutParams.x = (touchRawX - downX).toInt()
                layoutParams.y = (touchRawY - downY).toInt()
                windowManager?.updateViewLayout(this, layoutParams)
            }
        }
        // Returning true keeps the view receiving the later MOVE events of the gesture.
        return true
    }


}
