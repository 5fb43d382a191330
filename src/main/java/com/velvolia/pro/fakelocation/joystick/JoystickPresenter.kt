/*
 * Lists what the joystick overlay hands to its controller: four one-step moves, fixing or updating
 * the mocked point, and closing.
 */
package com.velvolia.pro.fakelocation.joystick

import com.google.android.gms.maps.model.LatLng

/**
 * What the joystick overlay asks of its controller.
 */
interface JoystickPresenter {
    fun stopJoystick()

    fun fixLocation()

    fun moveUp()

    fun moveDown()

    fun moveLeft()

    fun moveRight()

    /**
     * Null means the stored point.
     */
    fun updateLocation(latLng: LatLng?)
}
