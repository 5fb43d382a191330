/*
 * Checks, under Robolectric, four small pieces: copying a collection into a new array when its
 * claimed size and its iteration disagree, copying into a caller's array that may be too small,
 * passing activity lifecycle callbacks to a registered listener, and which Crashlytics and logger
 * calls reach Android's log. Each test builds its own inputs and reads results only from return
 * values, a local event list or ShadowLog, so no test depends on another.
 */
package com.velvolia.pro.fakelocation

import android.app.Activity
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.velvolia.pro.fakelocation.views.activity.SearchByCoordinatesActivity
import kotlin.jvm.internal.l
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Job 27: the first commit's library pieces. */
@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {

    /** A collection whose size() says [claimed] while its iterator yields [items]. */
    private class Liar(private val claimed: Int, private val items: List<String>) : AbstractCollection<String>() {
        /**
         * The reported size never looks at items, so a test can make it larger or smaller than the
         * real count.
         */
        override val size get() = claimed
        override fun iterator() = items.iterator()
    }

    @Test
    fun collectionToArrayFollowsTheIteratorNotTheSize() {
        assertArrayEquals(arrayOf("a", "b", "c"), l.a(listOf("a", "b", "c")))
        assertEquals(0, l.a(emptyList<String>()).size)
        val many = (1..25).map { "$it" }
        // Twenty-five items sit behind a claimed size of two, and the expected array holds all 25,
        // so the copy must keep going past the claimed size.
        assertArrayEquals(many.toTypedArray(), l.a(Liar(2, many)))
        // The reverse case: four are claimed but two are iterated, and the expected array has
        // length 2 with no trailing nulls.
        assertArrayEquals(arrayOf("a", "b"), l.a(Liar(4, listOf("a", "b"))))
        assertEquals(0, l.a(Liar(3, emptyList())).size)
    }

    @Test
    fun collectionIntoArrayReusesAFittingArrayElseMakesOneOfItsType() {
        @Suppress("UNCHECKED_CAST")
        val room = arrayOf("x", "x", "x", "x") as Array<Any?>
        // Four slots for two items: the same array object is expected back, filled from the front.
        assertSame(room, l.a(listOf("a", "b"), room))
        // Only the slot right after the last item becomes null, and the fourth slot keeps its "x".
        assertArrayEquals(arrayOf("a", "b", null, "x"), room)
        // An empty collection copied into the same array is expected to null only the first slot.
        l.a(emptyList<String>(), room)
        assertEquals(null, room[0])

        @Suppress("UNCHECKED_CAST")
        val grown = l.a(Liar(1, listOf("a", "b", "c")), arrayOfNulls<String>(0) as Array<Any?>)
        // The new array must keep the target's runtime type, String[] rather than Object[].
        assertTrue(grown is Array<*> && grown.javaClass == Array<String>::class.java)
        assertArrayEquals(arrayOf("a", "b", "c"), grown)
        // A null target must throw NullPointerException; if the call returns instead, the
        // AssertionError fails the test.
        try {
            l.a(listOf("a"), null)
            throw AssertionError("null array accepted")
        } catch (expected: NullPointerException) {
        }
    }

    @Test
    fun lifecycleEventsReachTheListenerUntilUnregistered() {
        val events = mutableListOf<String>()
        val lifecycle = io.fabric.sdk.android.a(RuntimeEnvironment.getApplication())
        assertTrue(lifecycle.a(object : io.fabric.sdk.android.a.b() {
            override fun a(activity: Activity) { events.add("created") }
            override fun b(activity: Activity) { events.add("started") }
            override fun c(activity: Activity) { events.add("resumed") }
            override fun d(activity: Activity) { events.add("paused") }
            override fun e(activity: Activity) { events.add("stopped") }
        }))
        // setup() runs create, start and resume before the explicit pause and stop; destroy also
        // runs, but the listener records no destroy, so five events are expected.
        Robolectric.buildActivity(SearchByCoordinatesActivity::class.java).setup().pause().stop().destroy()
        assertEquals(listOf("created", "started", "resumed", "paused", "stopped"), events)

        lifecycle.a()
        // After lifecycle.a(), a second activity's callbacks must add nothing, so the list keeps
        // its five entries.
        Robolectric.buildActivity(SearchByCoordinatesActivity::class.java).setup()
        assertEquals(5, events.size)
    }

    @Test
    fun crashlyticsLogsThroughTheLoggerFromInfoLevelUp() {
        val error = IllegalStateException("boom")
        Crashlytics.logException(error)
        Crashlytics.log("started")
        val logger = io.fabric.sdk.android.b()
        logger.a("Crashlytics", "debug message")
        logger.b("Crashlytics", "verbose message")
        logger.a(Log.DEBUG, "Crashlytics", "debug by level")
        logger.d("Crashlytics", "warning")
        logger.a(Log.WARN, "Crashlytics", "warn by level")

        val logs = ShadowLog.getLogsForTag("Crashlytics")
        // Four entries are expected: logException at ERROR, log at INFO and the two warnings; the
        // debug and verbose calls must leave nothing under this tag.
        assertEquals(listOf(Log.ERROR, Log.INFO, Log.WARN, Log.WARN), logs.map { it.type })
        assertEquals(listOf("Logged exception", "started", "warning", "warn by level"), logs.map { it.msg })
        // The first entry must carry the same exception object that was logged.
        assertSame(error, logs[0].throwable)
    }
}
