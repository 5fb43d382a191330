// Stand-in for the bugstick joystick library's view: a FrameLayout (usable in XML layouts) whose
// touch events are reported to its listener as press, drag (angle, offset) and release; its
// child, the stick if one is given, follows the finger within the radius.
package com.jmedeisis.bugstick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class Joystick extends FrameLayout {

    private a listener;

    public Joystick(Context context) {
        super(context);
    }

    public Joystick(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a(a listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.a();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                drag(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moveStick(0f, 0f);
                if (listener != null) {
                    listener.b();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void drag(float dx, float dy) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        double distance = Math.hypot(dx, dy);
        // Screen y grows downwards, so -dy makes north 90 degrees.
        float angle = (float) Math.toDegrees(Math.atan2(-dy, dx));
        float offset = radius > 0 ? (float) Math.min(1.0, distance / radius) : 0f;
        if (distance > radius && distance > 0) {
            dx = (float) (dx * radius / distance);
            dy = (float) (dy * radius / distance);
        }
        moveStick(dx, dy);
        if (listener != null) {
            listener.a(angle, offset);
        }
    }

    private void moveStick(float dx, float dy) {
        if (getChildCount() > 0) {
            View stick = getChildAt(0);
            stick.setTranslationX(dx);
            stick.setTranslationY(dy);
        }
    }
}
