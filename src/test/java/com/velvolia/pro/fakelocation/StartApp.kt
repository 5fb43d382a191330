/*
 * Boots the app from its launcher screen in a Robolectric test and prints what the next screen
 * shows. start advances the main looper two seconds, past the splash's timer, and reads the Intent
 * the splash started. It builds that activity from the Intent and idles the looper again, so
 * posted work runs before printing. printTexts walks the view tree depth-first and prints each
 * visible TextView whose text is not blank.
 */
package com.velvolia.pro.fakelocation

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvolia.pro.fakelocation.views.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app in Robolectric, its host here: the manifest's Application is created, the
 * launcher SplashActivity starts, its 1 s timer runs, and the screen it opens is printed with its
 * title and the texts of its main views. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val next = shadowOf(splash).nextStartedActivity
        val screen: Activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Opened: " + screen.javaClass.simpleName + " - " + screen.title)
        printTexts(screen.window.decorView)
    }

    private fun printTexts(view: View) {
        // Buttons and EditTexts are TextViews, so their labels and contents are printed too.
        if (view is TextView && view.isShown && view.text.isNotBlank()) println("  " + view.javaClass.simpleName + ": " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
