/*
 * Reads screen and status bar sizes in pixels from the context's resources, for placing overlay
 * windows.
 */
package com.velvolia.pro.fakelocation.util

import android.content.Context

/**
 * Sizes the overlay windows place themselves with, in pixels.
 */
object DisplayUtils {

    /**
     * 0 when the system declares no status bar height.
     */
    fun getStatusBarHeight(context: Context): Int {
        // The height is looked up by name among the platform's resources; getIdentifier returns 0
        // for an unknown name, which the check below turns into a height of 0.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Measured in the current orientation, so width and height swap when the screen rotates.
     */
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    /**
     * Top offset that keeps an overlay clear of the status bar.
     */
    fun getDisplayOffset(context: Context): Int = getStatusBarHeight(context)
}
