/*
 * Runs EventSyncWorker directly through TestListenableWorkerBuilder against an InspectorServer.
 * Each test writes the session JSON into we_inspector_prefs and inserts events straight into
 * inspector_events. The tests cover batching and deleting sent rows, counting failures before a
 * backoff, ending the session on a refused token or a past expiry, and stopping the rescheduling
 * after repeated empty runs.
 */
import android.content.ContentValues
import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.webengage.inspector.worker.EventSyncWorker
import database.EventDbHelper
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import service.InspectorService

@RunWith(RobolectricTestRunner::class)
class EventSyncWorkerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("we_inspector_prefs", Context.MODE_PRIVATE)
    private lateinit var server: InspectorServer

    @Before
    fun start() {
        // The test WorkManager is needed because a sync run enqueues the next one, which the last
        // test counts.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        server = InspectorServer(8765, "s1:secret:30m")
    }

    @After
    fun stop() = server.stop()

    /**
     * The batching test passes with the default expiresAt of 0, while a time one second in the
     * past ends the session, so 0 is not treated as a passed deadline.
     */
    private fun session(token: String, baseUrl: String = "http://localhost:8765", expiresAt: Long = 0) {
        val data = JSONObject().put("token_to_sync", token).put("base_url", baseUrl).put("expires_at", expiresAt)
        // commit writes synchronously, so the worker reads this session at once.
        prefs.edit().putString("WE_INSPECTOR_DATA", data.toString()).commit()
    }

    private fun queue(count: Int) {
        for (i in 1..count) {
            val row = ContentValues()
            // The null extra field is there so the batching test can check that it is removed.
            row.put("eventJson", """{"event_name":"e$i","extra":null}""")
            row.put("timestamp", i.toLong())
            EventDbHelper.provider.get(context).writableDatabase.insert("inspector_events", null, row)
        }
    }

    private fun sync(): Result = runBlocking { TestListenableWorkerBuilder<EventSyncWorker>(context).build().doWork() }

    @Test
    fun queuedEventsAreSentInBatchesOfTenAndDeleted() {
        session(server.issue("s1"))
        queue(25)
        assertEquals(Result.success(), sync())
        // 25 rows give batches of 10, 10 and 5.
        assertEquals(listOf(10, 10, 5), server.batches.map { JSONArray(it).length() })
        assertEquals(0, EventDbHelper.provider.get(context).count())
        // The fifth event of the third batch is the 25th row, so the rows are sent in insertion
        // order.
        val event = JSONArray(server.batches[2]).getJSONObject(4)
        assertEquals("e25", event.getString("event_name"))
        assertTrue(event.getBoolean("isDebugLog"))
        // Each sent event gets isDebugLog true and an empty event_data.
        assertEquals("", event.getString("event_data"))
        assertFalse(event.has("extra"))
    }

    @Test
    fun unreachableBaseUrlCountsFailuresThenBacksOff() {
        // Nothing listens on port 1, so each post fails without any HTTP answer.
        session("token", baseUrl = "http://localhost:1")
        queue(1)
        // Each of the first five failing runs still returns success and adds one to
        // WE_SYNC_FAILURES, and no backoff is set before a run starts.
        for (failures in 1L..5L) {
            assertEquals(0L, prefs.getLong("WE_BACKOFF_UNTIL", 0))
            assertEquals(Result.success(), sync())
            assertEquals(failures, prefs.getLong("WE_SYNC_FAILURES", 0))
        }
        // After the fifth failure, a backoff more than 50 s ahead is set, and the unsent row stays
        // queued.
        assertTrue(prefs.getLong("WE_BACKOFF_UNTIL", 0) > System.currentTimeMillis() + 50_000)
        assertEquals(1, EventDbHelper.provider.get(context).count())
    }

    @Test
    fun refusedTokenOrPassedExpiryEndsTheSession() {
        queue(1)
        session("never-issued")
        // The server answers 401 to an unknown token, so the run fails and the stored session is
        // removed.
        assertEquals(Result.failure(), sync())
        assertFalse(prefs.contains("WE_INSPECTOR_DATA"))
        session(server.issue("s1"), expiresAt = System.currentTimeMillis() - 1000)
        assertEquals(Result.failure(), sync())
        assertFalse(prefs.contains("WE_INSPECTOR_DATA"))
        // No batch reached the server, so the expired session was ended before anything was
        // posted.
        assertTrue(server.batches.isEmpty())
    }

    @Test
    fun sixthEmptyRunEndsTheChain() {
        session(server.issue("s1"))
        repeat(6) { assertEquals(Result.success(), sync()) }
        val scheduled = WorkManager.getInstance(context).getWorkInfosForUniqueWork(InspectorService.WORK_NAME).get()
        // The first five empty runs each enqueue a follow-up into the unique work, the sixth
        // enqueues none, and the empty-run counter is back to 0.
        assertEquals(5, scheduled.size)
        assertEquals(0L, prefs.getLong("WE_EMPTY_SYNC_CYCLES", -1))
    }
}
