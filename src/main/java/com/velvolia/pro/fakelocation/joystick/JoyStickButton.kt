/*
 * Turns a held press into repeated clicks: a touch down sets the pressed flag and posts a
 * Repeater, which clicks and reposts itself until the touch is lifted or cancelled.
 */
package com.velvolia.pro.fakelocation.joystick

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageButton

class JoyStickButton : ImageButton {
    private var pressed: Boolean = false
    private val repeater = Repeater(this)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                pressed = true
                // The first repeat comes after one second, so a quick tap lifts before it and gets
                // only the normal click from super.
                postDelayed(repeater, 1000)
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(repeater)
                pressed = false
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(repeater)
                pressed = false
            }
        }
        return super.onTouchEvent(event)
    }

    // Keeps clicking the button while it is held down
    private class Repeater(private val button: JoyStickButton) : Runnable {

        override fun run() {
            // Checking the flag ends the chain even when a run is already posted; a 1.8 s hold
            // clicks at about 1.0 and 1.5 s.
            if (button.pressed) {
                button.performClick()
                button.postDelayed(this, 500)
            }
        }
    }
}
