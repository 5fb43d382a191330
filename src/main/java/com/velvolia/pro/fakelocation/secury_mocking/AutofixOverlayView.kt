/*
 * Shows a floating overlay that counts down, from a stored number of seconds, to the next
 * automatic start of the location providers, and lets the user ask for it to stop. The constructor
 * inflates the layout, builds the window parameters and starts the countdown right away; show()
 * adds the view to the window manager and hide() cancels the timer before removing the view. Each
 * tick reads shared preferences. If secure mocking or autofix is off, it asks AppService to stop
 * autofix. If the configured time changed, or coordinates were mocked in the last 2 seconds, the
 * countdown restarts from full. When the countdown runs out, it starts the providers and begins a
 * new cycle.
 */
package com.velvolia.pro.fakelocation.secury_mocking

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.CountDownTimer
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.velvolia.pro.fakelocation.AppService
import com.velvolia.pro.fakelocation.R
import com.velvolia.pro.fakelocation.mock.MockingLauncher
import com.velvolia.pro.fakelocation.util.AppUtils
import com.velvolia.pro.fakelocation.util.DisplayUtils
import com.pixplicity.easyprefs.library.Prefs

internal class AutofixOverlayView(context: Context) : FrameLayout(context) {

    private var timer: CountDownTimer? = null

    private val windowManager: WindowManager?
    private val layoutParams: WindowManager.LayoutParams
    private val width: Int = WindowManager.LayoutParams.WRAP_CONTENT
    private val height: Int = WindowManager.LayoutParams.WRAP_CONTENT
    private var timeText: TextView? = null

    init {
        // The cast is nullable, so show() and hide() do nothing when no window manager is
        // returned.
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?

        // Inflate view
        LayoutInflater.from(context).inflate(R.layout.autofix_timer_layout, this)

        // The offset is kept in the companion object, so all instances share it; it becomes the
        // overlay's vertical position below.
        overlayOffset = DisplayUtils.getDisplayOffset(context)

        layoutParams = WindowManager.LayoutParams()
        // Overlays on API 26 and later must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_PHONE.
        val type = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            WindowManager.LayoutParams.TYPE_PHONE
        layoutParams.format = PixelFormat.TRANSLUCENT
        layoutParams.flags = AppUtils.windowFlags
        layoutParams.gravity = Gravity.TOP or Gravity.START
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.x = 0
        layoutParams.y = overlayOffset
        layoutParams.type = type

        timeText = findViewById(R.id.autofixTime)

        // The close button does not remove the overlay itself; it only sends the stop_autofix
        // request to AppService.
        findViewById<View>(R.id.closeImageView).setOnClickListener {
            val stopIntent = Intent(context, AppService::class.java)
            stopIntent.putExtra("stop_autofix", true)
            ContextCompat.startForegroundService(context, stopIntent)
        }

        startCountdown()
    }

    private fun startCountdown() {
        try {
            // The value is in seconds with a default of 30, so 30 becomes a 30000 ms countdown
            // ticking every 1000 ms.
            val timeSeconds = Prefs.getLong("pref_autofix_time", 30)
            // Any running countdown is cancelled first, so only one timer drives the text at a
            // time.
            timer?.cancel()
            timer = null
            timer = object : CountDownTimer(timeSeconds * 1000, 1000) {

                override fun onTick(millisUntilFinished: Long) {
                    val mockedTime = Prefs.getLong("pref_last_mocked_time", 0)
                    if (!Prefs.getBoolean("pref_is_secure_mocking", false) || !Prefs.getBoolean("pref_is_autofix", true)) {
                        timer?.cancel()
                        timer = null
                        val stopIntent = Intent(context, AppService::class.java)
                        stopIntent.putExtra("stop_autofix", true)
                        ContextCompat.startForegroundService(context, stopIntent)
                        return
                    }
                    // Restarting here keeps the countdown measured from the latest mock: if the
                    // last mock was 1500 ms ago, every tick restarts the full countdown until 2000
                    // ms have passed.
                    if (timeSeconds != Prefs.getLong("pref_autofix_time", 30)
                            || System.currentTimeMillis() - mockedTime < 2000
                    ) {
                        timer?.cancel()
                        timer = null
                        startCountdown()
                        return
                    }

                    // The text turns red during the last 5 seconds, for example at 4000 ms left,
                    // and stays white before that.
                    if (millisUntilFinished <= 5000) {
                        timeText?.setTextColor(Color.RED)
                    } else {
                        timeText?.setTextColor(Color.WHITE)
                    }
                    timeText?.text = AppUtils.formatElapsedTime(millisUntilFinished, context)
                }

                // When the countdown runs out, the providers are started, and a fresh countdown is
                // begun with the current preference value.
                override fun onFinish() {
                    timeText?.text = context.resources.getString(R.string.running)
                    MockingLauncher.startLocationProviders(null, context)
                    timer?.cancel()
                    timer = null
                    startCountdown()
                }
            }
            timer!!.start()
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

    }

    fun show() {
        try {
            // Any exception from addView is swallowed, so a failed or repeated show() raises
            // nothing.
            windowManager?.addView(this, layoutParams)
        } catch (ignored: Exception) {
        }

    }

    fun hide() {
        // The timer is cancelled before the view is removed, so no tick updates a detached view.
        timer?.cancel()
        timer = null
        try {
            windowManager?.removeView(this)
        } catch (ignored: Exception) {
        }

    }

    companion object {

        private var overlayOffset: Int = 0
    }
}
