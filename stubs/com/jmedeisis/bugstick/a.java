// Stand-in for the bugstick joystick library's listener (com.jmedeisis.bugstick.a): a() on
// press, a(angle, offset) while dragging, b() on release.
package com.jmedeisis.bugstick;

public interface a {
    /**
     * The stick was pressed.
     */
    void a();

    /**
     * The stick is dragged: angle in degrees counter-clockwise from east (-180..180), offset from
     * 0 at the centre to 1 at the edge or beyond.
     */
    void a(float angle, float offset);

    /**
     * The stick was released, or the touch was cancelled.
     */
    void b();
}
