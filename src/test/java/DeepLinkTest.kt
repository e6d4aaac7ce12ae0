/*
 * Drives InspectorDeepLinkActivity through deep links against an InspectorServer on port 8765 that
 * knows session s1 with token "secret" and expiry "30m". The tests check the error screen for
 * missing or unreadable data, the stored session after a good link, a retry after a refusal, and
 * how parseExpiryTime adds up durations.
 */
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.webengage.inspector.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private lateinit var server: InspectorServer

    @Before
    fun start() {
        // The spec splits at its first two colons into session id, token and expiry.
        server = InspectorServer(8765, "s1:secret:30m")
    }

    @After
    fun stop() = server.stop()

    /**
     * Uri.encode keeps the JSON's quotes and braces intact in the query parameter.
     */
    private fun link(data: String) = "weinspector://connect?data=" + Uri.encode(data)

    @Test
    fun unreadableDataShowsInvalidDataAndNoDataFinishes() {
        // A link with no data parameter makes the activity finish instead of showing a screen.
        assertTrue(open("weinspector://connect").isFinishing)
        // JSON that parses but lacks the session fields gets the same "Invalid Data" title.
        assertEquals("Invalid Data", awaitResult(open(link("{\"other\":1}"))))
        val activity = open(link("not json"))
        assertEquals("Invalid Data\nFailed to decode inspector session data.\n[Retry]\n[Close]", screen(activity))
        val icon = activity.requireViewById<TextView>(R.id.status_icon)
        assertEquals(activity.getColor(R.color.inspector_error), icon.currentTextColor)
        assertTrue(Color.red(icon.currentTextColor) > Color.green(icon.currentTextColor))
    }

    @Test
    fun goodLinkConnectsAndStoresInspectorData() {
        val activity = open(link("""{"session_id":"s1","token":"secret","other":1}"""))
        assertEquals("Inspector Connected", awaitResult(activity))
        val stored = JSONObject(activity.getSharedPreferences("we_inspector_prefs", Context.MODE_PRIVATE).getString("WE_INSPECTOR_DATA", null)!!)
        assertEquals("http://localhost:8765", stored.getString("base_url"))
        val left = stored.getLong("expires_at") - System.currentTimeMillis()
        // 30m is 1_800_000 ms from validation time, so the time left falls just below it; the
        // window allows up to 100 s to have passed.
        assertTrue(left in 1_700_000..1_800_000)
        // issued maps each token to its session, so this checks the stored token was issued for
        // s1.
        assertEquals("s1", server.issued[stored.getString("token_to_sync")])
    }

    @Test
    fun refusedSessionShowsErrorAndRetryValidatesAgain() {
        val activity = open(link("""{"session_id":"s1","token":"wrong"}"""))
        assertEquals("Validation Failed", awaitResult(activity))
        // The message comes from the server's 401 body.
        assertEquals("Validation Failed\nInvalid session\n[Retry]\n[Close]", screen(activity))
        // Swapping the intent before pressing Retry lets the second validation pass, so Retry
        // reads the link again.
        activity.intent = Intent(Intent.ACTION_VIEW, Uri.parse(link("""{"session_id":"s1","token":"secret"}""")))
        activity.requireViewById<Button>(R.id.action_button).performClick()
        // The action button is hidden while the new validation runs.
        assertEquals(View.GONE, activity.requireViewById<Button>(R.id.action_button).visibility)
        assertEquals("Inspector Connected", awaitResult(activity))
    }

    @Test
    fun parseExpiryTimeSumsHoursMinutesAndSecondsElseOneDay() {
        val activity = open(link("not json"))
        // 1h 30m is 3_600_000 + 1_800_000.
        assertEquals(5_400_000L, activity.parseExpiryTime("1h 30m"))
        assertEquals(45_000L, activity.parseExpiryTime("45s"))
        // "2d" has no h, m or s part, so it falls back to one day, as null does.
        assertEquals(86_400_000L, activity.parseExpiryTime("2d"))
        assertEquals(86_400_000L, activity.parseExpiryTime(null))
    }
}
