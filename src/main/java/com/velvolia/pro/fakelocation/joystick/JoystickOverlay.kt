/*
 * Shows a floating overlay window with a joystick, four step buttons, a speed seek bar and a drag
 * handle, and turns joystick input into movement of a latitude/longitude kept in preferences.
 * While the stick is held, JoystickUpdater posts tick() on the main looper every 5 ms. Each tick
 * turns the stick offset and the saved speed into meters per second and a bearing, and passes them
 * to PositionMover. PositionMover scales that by elapsed time, and GeoUtils computes the new point
 * from the last stored position. The point goes to the presenter, or only back into preferences
 * when secure mocking is switched on in prefs but not yet enabled.
 */
package com.velvolia.pro.fakelocation.joystick

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import com.pixplicity.easyprefs.library.Prefs
import com.google.android.gms.maps.model.LatLng
import com.jmedeisis.bugstick.Joystick
import com.velvolia.pro.fakelocation.AppService
import com.velvolia.pro.fakelocation.FakeLocationApplication
import com.velvolia.pro.fakelocation.R
import com.velvolia.pro.fakelocation.util.AppUtils
import com.velvolia.pro.fakelocation.util.DisplayUtils
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class JoystickOverlay(context: Context) : FrameLayout(context) {
    private var windowManager: WindowManager? = null
    var presenter: JoystickPresenter? = null
    /**
     * Last raw screen coordinates of a drag, with Y already reduced by the status bar height, so
     * they line up with the overlay's TOP-gravity origin.
     */
    private var rawTouchX = 0f
    private var rawTouchY = 0f
    /**
     * Touch point inside the drag handle at ACTION_DOWN, subtracted in updatePosition so the
     * grabbed spot stays under the finger instead of the window's corner jumping to it.
     */
    private var downX = 0f
    private var downY = 0f

    private val layoutWidth = WindowManager.LayoutParams.WRAP_CONTENT
    private val layoutHeight = WindowManager.LayoutParams.WRAP_CONTENT
    private var layoutParams: WindowManager.LayoutParams = WindowManager.LayoutParams()

    private var clickListener: OnClickListener = object : OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                // Close only acts when a presenter is attached; it stops the joystick and also
                // sends AppService an intent carrying the stop_joystick extra.
                R.id.closeImageButton -> {
                    if (presenter != null) {
                        presenter!!.stopJoystick()
                        val intent = Intent(context, AppService::class.java)
                        intent.putExtra("stop_joystick", true)
                        ContextCompat.startForegroundService(context, intent)
                    }
                }
                R.id.fixLocationImageButton -> presenter?.fixLocation()
                R.id.btn_up -> presenter?.moveUp()
                R.id.btn_left -> presenter?.moveLeft()
                R.id.btn_right -> presenter?.moveRight()
                R.id.btn_down -> presenter?.moveDown()
            }
        }
    }

    init {
        if (Prefs.getBoolean("pref_is_big_joystick", false)) {
            LayoutInflater.from(context).inflate(R.layout.joystick_layout_big, this)
        } else {
            LayoutInflater.from(context).inflate(R.layout.joystick_layout, this)
        }
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        statusBarHeight = DisplayUtils.getStatusBarHeight(context)
        // Up to API 25 the overlay uses TYPE_PRIORITY_PHONE; from API 26 on,
        // TYPE_APPLICATION_OVERLAY is the type apps must use for such windows.
        val layoutType = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            WindowManager.LayoutParams.TYPE_PRIORITY_PHONE
        } else {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }
        layoutParams.format = PixelFormat.TRANSLUCENT
        layoutParams.flags = AppUtils.windowFlags
        layoutParams.gravity = Gravity.START or Gravity.TOP
        layoutParams.width = layoutWidth
        layoutParams.height = layoutHeight

        // -1 marks that no position was saved yet; the fallback places the window at screen width
        // on X and half the screen height on Y.
        var x = Prefs.getInt("joystick_last_position_x", -1)
        var y = Prefs.getInt("joystick_last_position_y", -1)

        if (x == -1) {
            x = DisplayUtils.getScreenWidth(context)
        }
        if (y == -1) {
            y = DisplayUtils.getScreenHeight(context) / 2
        }
        layoutParams.x = x
        layoutParams.y = y
        layoutParams.type = layoutType
        findViewById<View>(R.id.closeImageButton).setOnClickListener(clickListener)
        findViewById<View>(R.id.fixLocationImageButton).setOnClickListener(clickListener)
        findViewById<View>(R.id.btn_up).setOnClickListener(clickListener)
        findViewById<View>(R.id.btn_left).setOnClickListener(clickListener)
        findViewById<View>(R.id.btn_right).setOnClickListener(clickListener)
        findViewById<View>(R.id.btn_down).setOnClickListener(clickListener)
        // The drag handle returns true for every event, because consuming ACTION_DOWN is what lets
        // the following ACTION_MOVE events reach this listener.
        findViewById<View>(R.id.goToImageButton).setOnTouchListener(object : OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_MOVE -> {
                        rawTouchX = event.rawX
                        rawTouchY = event.rawY - statusBarHeight
                        updatePosition()
                    }
                    MotionEvent.ACTION_DOWN -> {
                        downX = event.x
                        downY = event.y
                    }
                }
                return true
            }
        })

        val joystickSeekbar: SeekBar = findViewById(R.id.joystickSeekbar)
        // Defaults to 1 when unset; every change is saved at once, and tick() reads it again on
        // each step, so a new speed applies immediately.
        joystickSeekbar.progress = Prefs.getInt("joystick_speed", 1)

        joystickSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                Prefs.putInt("joystick_speed", progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

        val joystick: Joystick = findViewById(R.id.joystick)
        // Registers JoystickUpdater so stick press, move and release reach its a(), a(angle,
        // offset) and b().
        joystick.a(JoystickUpdater())

        val rotateLeft = findViewById<ImageButton>(R.id.rotateLeftImageButton)
        val rotateRight = findViewById<ImageButton>(R.id.rotateRightImageButton)

        rotateLeft.setOnClickListener(object: OnClickListener {
            override fun onClick(view: View?) {
                joystick.rotation = joystick.rotation - 45
                // Each tap turns the joystick view by a further 45 degrees from its current
                // rotation; the layout and redraw requests make the new angle show.
                joystick.requestLayout()
                joystick.invalidate()
            }
        })
        rotateRight.setOnClickListener(object: OnClickListener {
            override fun onClick(view: View?) {
                joystick.rotation = joystick.rotation + 45
                joystick.requestLayout()
                joystick.invalidate()
            }
        })
    }

    /**
     * Failures are swallowed, for example adding a view that is already attached or removing one
     * that is not.
     */
    fun show() {
        try {
            windowManager?.addView(this, layoutParams)
        } catch (_: Exception) {
        }
    }

    fun hide() {
        try {
            windowManager?.removeView(this)
        } catch (_: Exception) {
        }
    }

    fun updatePosition() {
        // Example: rawTouchX 500 and downX 40 place the window's left edge at 460. The position is
        // saved on every move event so the next overlay opens where this one was left.
        val x = (rawTouchX - downX).toInt()
        val y = (rawTouchY - downY).toInt()
        layoutParams.x = x
        layoutParams.y = y

        Prefs.putInt("joystick_last_position_x", x)
        Prefs.putInt("joystick_last_position_y", y)

        windowManager?.updateViewLayout(this, layoutParams)
    }

    /**
     * The listener calls drive a start/move/stop cycle: a() starts ticking, a(angle, offset) only
     * stores the latest stick state, and b() stops ticking.
     */
    inner class JoystickUpdater() : com.jmedeisis.bugstick.a {
        private val joystickView = this@JoystickOverlay
        private val mover = PositionMover()
        private val handler = Handler(Looper.getMainLooper())
        private val updateRunnable = Runnable { tick() }
        /**
         * Fixed at 5 ms; the display refresh rate read in init is only logged.
         */
        private var updateIntervalMs = 5L

        private var isActive = false
        private var angleRad = 0.0
        private var speed = 0.0

        init {
            val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .defaultDisplay
            val refreshRate = display.refreshRate

            updateIntervalMs = 5
            Log.d("TAG", "update rate $refreshRate -> updater $updateIntervalMs")
        }

        override fun a() {
            // Reset first, so the mover's clock and the shared speed and bearing start from zero
            // before the first scheduled tick.
            mover.reset()
            isActive = true
            angleRad = 0.0
            speed = 0.0
            scheduleUpdate()
        }

        override fun a(angle: Float, offset: Float) {
            angleRad = Math.toRadians(angle.toDouble())
            speed = offset.toDouble()
        }

        /**
         * Removing the callback stops the loop, and clearing isActive also makes any tick already
         * running return without rescheduling.
         */
        override fun b() {
            mover.reset()
            isActive = false

            handler.removeCallbacks(updateRunnable)

            // On release with secure mocking on in prefs but not enabled, the presenter gets a
            // null location.
            if (Prefs.getBoolean("pref_is_secure_mocking", false)) {
                val presenter: JoystickPresenter? = joystickView.presenter
                if (!FakeLocationApplication.isSecureMockingEnabled() && presenter != null)
                    presenter.updateLocation(null)
            }
        }

        private fun scheduleUpdate() {
            handler.postDelayed(updateRunnable, updateIntervalMs)
        }

        fun tick() {
            if (!isActive) {
                return
            }

            // Example: saved speed 1 gives actualSpeed 2 and ratio 20, so a half-deflected stick
            // (offset 0.5) gives 10 m/s.
            val speedUnits = Prefs.getInt("joystick_speed", 1)
            val actualSpeed = speedUnits + 1
            val ratio = actualSpeed * 10

            val metersPerSecond = speed * ratio
            // bearing = 90° − angle, so a stick angle of 0 becomes a 90° bearing and an angle of
            // 90 becomes 0°.
            val bearing = -angleRad + Math.toRadians(90.0)

            mover.move(metersPerSecond, bearing)
            scheduleUpdate()
        }
    }

    inner class PositionMover {
        private val joystickView = this@JoystickOverlay
        /**
         * -1 means move has not run yet; the first call then measures dt as 0.
         */
        private var lastUpdateTime = -1L

        init {
            move(0.0, 0.0)
        }

        fun reset() {
            move(0.0, 0.0)
        }

        fun move(metersPerSecond: Double, bearingRad: Double) {
            // Speed and bearing are published before any throttling return below, so
            // MockLocationThread sees them even on skipped steps.
            FakeLocationApplication.setSpeedValue(Math.abs(metersPerSecond))
            FakeLocationApplication.setBearingValue(Math.toDegrees(bearingRad))

            // Near-zero speeds count as resets and skip the 5 ms throttle, so reset() always goes
            // through.
            val isResetMove = abs(metersPerSecond) < 0.1

            val now = System.currentTimeMillis()
            if (lastUpdateTime == -1L) lastUpdateTime = now
            val dt = now - lastUpdateTime

            // Gaps are capped at one second, so a stalled main thread cannot produce one huge
            // jump.
            val allowedDt = dt.coerceAtMost(1000L)
            // Example: 3 ms after the last step the call returns without touching lastUpdateTime,
            // so the time carries over into the next call's dt.
            if (allowedDt < 5 && !isResetMove) return

            lastUpdateTime = now

            // Example: 10 m/s over 5 ms is 0.05 m; the result is then clamped to ±100 m.
            val distanceMeters = (metersPerSecond * allowedDt / 1000.0)
                .coerceIn(-100.0, 100.0)

            val newLatLng = GeoUtils.offsetLatLng(distanceMeters, bearingRad)

            // With secure mocking on in prefs but not enabled, the new point is only stored, so
            // movement still builds up from it without reaching the presenter.
            if (Prefs.getBoolean("pref_is_secure_mocking", false)) {
                val isSecureMockingEnabled = FakeLocationApplication.isSecureMockingEnabled()
                if (!isSecureMockingEnabled) {
                    Prefs.putDouble("pref_last_latitude", newLatLng.latitude)
                    Prefs.putDouble("pref_last_longitude", newLatLng.longitude)
                    return
                }
            }

            joystickView.presenter?.updateLocation(newLatLng)
        }
    }

    object GeoUtils {
        private const val EARTH_RADIUS = 6371000.0

        // Destination point on a sphere, starting at the last mocked position and moving
        // the given distance along the given bearing.
        fun offsetLatLng(distanceMeters: Double, bearingRad: Double): LatLng {
            // Angular distance in radians; 100 m gives about 1.57e-5.
            val distRatio = distanceMeters / EARTH_RADIUS

            // The start point is the stored position, so each step builds on the one written
            // before it.
            val lat1 = Math.toRadians(Prefs.getDouble("pref_last_latitude", 0.0))
            val lon1 = Math.toRadians(Prefs.getDouble("pref_last_longitude", 0.0))

            val sinLat1 = sin(lat1)
            val cosLat1 = cos(lat1)
            val sinDist = sin(distRatio)
            val cosDist = cos(distRatio)

            val lat2 = asin(sinLat1 * cosDist + cosLat1 * sinDist * cos(bearingRad))
            val lon2 = lon1 + atan2(
                sin(bearingRad) * sinDist * cosLat1,
                cosDist - sinLat1 * sin(lat2)
            )

            // Wrap the longitude back into [-PI, PI)
            val normalizedLon = (lon2 + 3 * PI) % (2 * PI) - PI

            return LatLng(Math.toDegrees(lat2), Math.toDegrees(normalizedLon))
        }
    }

    companion object {
        // Status bar height, subtracted from the raw touch Y while dragging the overlay.
        private var statusBarHeight = 0
    }
}
