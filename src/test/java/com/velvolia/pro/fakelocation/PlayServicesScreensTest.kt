package com.velvolia.pro.fakelocation

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.velvolia.pro.fakelocation.views.activity.DowngradePlayServicesActivity
import com.velvolia.pro.fakelocation.views.activity.RepairPlayServicesActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlayServicesScreensTest {

    @Before
    fun forgetStringsOfEarlierTests() {
        ReflectionHelpers.setStaticField(FakeLocationApplication::class.java, "remoteStrings", null)
        ReflectionHelpers.setStaticField(FakeLocationApplication::class.java, "localizedStrings", null)
    }

    @After
    fun tearDown() {
        System.clearProperty("firebase.database.document")
    }

    /** Lets the application's database queries, sent at its start, answer. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun repairScreenShowsDatabaseTextsAndLeadsToDowngradeSteps() {
        idle()
        val repair = Robolectric.buildActivity(RepairPlayServicesActivity::class.java).setup().get()
        val screen = repair.window.decorView
        assertEquals("Your Google Play services version is too new", screen.text(R.id.playServicesVersionTitleTextView))
        assertTrue(screen.text(R.id.playServicesVersionDescriptionTextView).startsWith("Newer versions of Google Play services"))
        repair.findViewById<View>(R.id.downgradeButton).performClick()
        assertTrue(repair.isFinishing)

        val steps = Robolectric.buildActivity(DowngradePlayServicesActivity::class.java, shadowOf(repair).nextStartedActivity).setup().get()
        val stepsView = steps.window.decorView
        assertTrue(stepsView.text(R.id.step1DescriptionTextView).startsWith("Step 1: Check which"))
        assertTrue(stepsView.text(R.id.step4InstructionTextView).startsWith("Turn off automatic updates"))
        val phoneInfo = stepsView.text(R.id.step2InstructionTextView)
        assertTrue(phoneInfo.startsWith("Your phone info:\nVERSION.RELEASE : "))
        assertTrue(phoneInfo.endsWith("\nPick the package that matches the Android version, CPU type and screen density shown above."))
        steps.findViewById<View>(R.id.doneButton).performClick()
        assertTrue(steps.isFinishing)

        val exit = Robolectric.buildActivity(RepairPlayServicesActivity::class.java).setup().get()
        exit.findViewById<View>(R.id.exitButton).performClick()
        assertTrue(exit.isFinishing)
    }

    @Test
    fun screensCloseWithoutDatabaseTexts() {
        val document = File.createTempFile("database", ".json").apply { deleteOnExit(); writeText("{}") }
        System.setProperty("firebase.database.document", document.path)
        idle()
        assertTrue(Robolectric.buildActivity(RepairPlayServicesActivity::class.java).setup().get().isFinishing)
        assertTrue(Robolectric.buildActivity(DowngradePlayServicesActivity::class.java).setup().get().isFinishing)
    }
}
