/*
 * Round-trips CommonSchemaEvent through org.json: it writes the event into a JSONStringer object,
 * reads it from a JSONObject, and checks equality, the required keys and the time format. It also
 * checks single behaviours of AppUtils and the size limit of Defaults.POOL. The class runs under
 * Robolectric without launching the app.
 */
package app

import android.content.Context
import android.widget.TextView
import app.core.support.Defaults
import app.telemetry.event.CommonSchemaEvent
import app.util.AppUtils
import app.util.AppUtils.Companion.throwIfFailure
import java.util.Date
import kotlinx.coroutines.Job
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONStringer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TelemetryAndUtilsTest {
    /**
     * write only emits key and value pairs, so this helper opens and closes the enclosing object
     * and reparses the text for lookups.
     */
    private fun written(event: CommonSchemaEvent): JSONObject =
        JSONObject(JSONStringer().`object`().also { event.write(it) }.endObject().toString())

    private fun read(json: JSONObject) = CommonSchemaEvent().apply { read(json) }

    @Test
    fun eventIsWrittenAndReadBackEqual() {
        val event = read(JSONObject("""{"ver":"3.0","name":"app.open","time":"2026-12-12T10:20:30.456Z","popSample":50.5,
            "iKey":"o:key","flags":257,"cV":"cv.1","ext":{"app":{"id":"x"}},"data":{"screen":"home","count":2}}"""))
        // The time string is parsed into a Date at that millisecond, and write later renders it
        // back in exactly the same form.
        assertEquals(Date(1797070830456), event.timestamp)
        val again = read(written(event))
        assertEquals(event, again)
        assertEquals(event.hashCode(), again.hashCode())
        assertEquals("2026-12-12T10:20:30.456Z", written(event).getString("time"))
        assertEquals("home", written(event).getJSONObject("data").getString("screen"))
        // Replacing only data with a different value has to break equality, which shows that data
        // takes part in equals.
        again.data = read(JSONObject("""{"ver":"3.0","name":"n","time":"2026-12-12T10:20:30.456Z","data":{"screen":"other"}}""")).data
        assertNotEquals(event, again)
    }

    @Test
    fun requiredKeysAreCheckedAndOptionalOnesStayNull() {
        // Each of ver, name and time is required: reading an event without any one of them throws
        // JSONException.
        for (missing in listOf("ver", "name", "time")) {
            val json = JSONObject("""{"ver":"3.0","name":"n","time":"2026-12-12T10:20:30.000Z"}""").apply { remove(missing) }
            assertThrows(JSONException::class.java) { read(json) }
        }
        val event = read(JSONObject("""{"ver":"3.0","name":"n","time":"2026-12-12T10:20:30.000Z"}"""))
        assertTrue(listOf(event.popSample, event.iKey, event.flags, event.cV, event.ext, event.data).all { it == null })
        // Optional fields left null are omitted when the event is written, so only the three
        // required keys remain.
        assertEquals(setOf("ver", "name", "time"), written(event).keys().asSequence().toSet())
    }

    @Test
    fun appUtilsDoWhatTheirNamesSay() {
        // newEmptyContext gives an active Job with no children.
        assertTrue(AppUtils.newEmptyContext().let { it is Job && it.isActive && it.children.none() })
        val view = TextView(RuntimeEnvironment.getApplication())
        AppUtils.setTooltip(view, "Save")
        assertEquals("Save", view.tooltipText)
        // The value that a suspended call resumes with: a failed Result, unboxed
        val raw = Result::class.java.getDeclaredMethod("unbox-impl").invoke(Result.failure<Int>(IllegalStateException("boom")))
        // throwIfFailure rethrows the exception inside an unboxed failure and returns quietly for
        // any other value.
        assertThrows(IllegalStateException::class.java) { raw.throwIfFailure() }
        "value".throwIfFailure()
        // sharedPreferences can be assigned, so the test points it at its own file;
        // removePreference deletes one key and keeps the others.
        AppUtils.sharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)
        AppUtils.sharedPreferences.edit().putString("k", "v").putString("other", "w").commit()
        AppUtils.removePreference("k")
        assertFalse(AppUtils.sharedPreferences.contains("k"))
        assertTrue(AppUtils.sharedPreferences.contains("other"))
    }

    @Test
    fun poolKeepsAtMostTwelve() {
        val items = (1..13).map { Any() }
        // The first twelve releases are accepted and the thirteenth is refused; acquire then
        // returns one of the pooled items.
        assertEquals(listOf(true), items.take(12).map { Defaults.POOL.release(it) }.distinct())
        assertFalse(Defaults.POOL.release(items[12]))
        assertTrue(Defaults.POOL.acquire() in items)
    }
}
