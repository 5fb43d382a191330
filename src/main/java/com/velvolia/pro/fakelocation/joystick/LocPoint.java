package com.velvolia.pro.fakelocation.joystick;

import java.io.Serializable;

/**
 * Both coordinates are plain doubles and are mutable after construction.
 */
public final class LocPoint implements Serializable {
    private double x;
    private double y;

    static {
        new Companion((byte) 0);
    }

    public LocPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public final double getX() {
        return x;
    }

    public final void setX(double x) {
        this.x = x;
    }

    public final double getY() {
        return y;
    }

    public final void setY(double y) {
        this.y = y;
    }

    @Override
    public final String toString() {
        // For x=1.5, y=-2.0 this gives "(1.5 , -2.0)".
        StringBuilder builder = (new StringBuilder()).append("(");
        builder = builder.append(x).append(" , ");
        builder = builder.append(y).append(")");
        return builder.toString();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
