/*
 * Drains queued inspector events to a remote endpoint in batches and decides whether syncing
 * continues, backs off or stops. Configuration and three counters (WE_BACKOFF_UNTIL,
 * WE_SYNC_FAILURES, WE_EMPTY_SYNC_CYCLES) live in the same SharedPreferences and carry state
 * between runs. A run checks backoff, then expiry, then the token and base URL, then reads
 * oldest-first rows from inspector_events and sends each batch through BatchTracker. Results steer
 * the next step: a 200 deletes the sent rows, -1 counts a failure, and any other code or a "stop"
 * or "error" reply stops InspectorService. Continuing paths call schedule with a delay.
 */
package com.webengage.inspector.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import batch.BatchTracker
import database.EventDbHelper
import database.PendingEvent
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import prefs.PrefsWriter
import service.InspectorService

class EventSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val SYNC_INTERVAL_MS: Long = 10000L
        private const val BACKOFF_DELAY_MS: Long = 60000L
        private const val BATCH_SIZE: Int = 10
        private const val MAX_FAILURES: Long = 5L
        private const val MAX_EMPTY_CYCLES: Long = 6L
    }

    override suspend fun doWork(): Result {
        // This file holds both the stored config and the run counters read below.
        val prefs = applicationContext.getSharedPreferences("we_inspector_prefs", Context.MODE_PRIVATE)
        // Stored inspector data is a JSON object; unreadable data counts as missing.
        val config = prefs.getString("WE_INSPECTOR_DATA", null)?.let { json ->
            try {
                val jsonObject = JSONObject(json)
                val map = LinkedHashMap<String, Any>()
                for (k in jsonObject.keys()) {
                    map[k] = jsonObject.get(k)
                }
                map
            } catch (e: Exception) {
                null
            }
        } ?: return Result.success()

        // A pending backoff suspends this run until the deadline, then clears both the deadline
        // and the failure count before going on.
        val backoffUntil = prefs.getLong("WE_BACKOFF_UNTIL", 0L)
        if (backoffUntil > 0L && System.currentTimeMillis() < backoffUntil) {
            delay(backoffUntil - System.currentTimeMillis())
            PrefsWriter.putLong("WE_BACKOFF_UNTIL", 0L, applicationContext)
            PrefsWriter.putLong("WE_SYNC_FAILURES", 0L, applicationContext)
        }

        val expiresValue = config["expires_at"]
        // A non-numeric string or any other type gives null, which is treated as never expiring.
        val expiresMs = when (expiresValue) {
            is Long -> expiresValue
            is Int -> expiresValue.toLong()
            is String -> expiresValue.toLongOrNull()
            is Double -> expiresValue.toLong()
            else -> null
        }
        if (expiresMs != null && expiresMs > 0L && System.currentTimeMillis() > expiresMs) {
            InspectorService.serviceHolder.instance().stop(applicationContext)
            return Result.failure()
        }

        val token = config["token_to_sync"] as? String
        val baseUrl = config["base_url"] as? String
        // Missing credentials end the run as success without scheduling another one.
        if (token == null || baseUrl == null) return Result.success()

        val dbHelper = EventDbHelper.provider.get(applicationContext)
        val totalPending = dbHelper.count()
        if (totalPending == 0) {
            // Counts consecutive runs that found nothing. With 5 stored, this becomes 6, reaches
            // MAX_EMPTY_CYCLES, resets to 0 and returns without scheduling.
            val emptyCycles = prefs.getLong("WE_EMPTY_SYNC_CYCLES", 0L) + 1L
            if (emptyCycles >= MAX_EMPTY_CYCLES) {
                PrefsWriter.putLong("WE_EMPTY_SYNC_CYCLES", 0L, applicationContext)
                return Result.success()
            }
            PrefsWriter.putLong("WE_EMPTY_SYNC_CYCLES", emptyCycles, applicationContext)
            InspectorService.serviceHolder.instance().schedule(SYNC_INTERVAL_MS)
            return Result.success()
        }

        prefs.edit().putLong("WE_EMPTY_SYNC_CYCLES", 0L).apply()

        val batchTracker = BatchTracker(BATCH_SIZE * 2)
        // Ceiling division: 25 pending gives (25 + 9) / 10 = 3 batches.
        val totalBatches = (totalPending + (BATCH_SIZE - 1)) / BATCH_SIZE

        for (i in 0 until totalBatches) {
            // Read up to BATCH_SIZE pending events from the queue.
            val db = dbHelper.readableDatabase
            // Each pass re-reads the oldest 10 rows. Every status other than 200 returns, so the
            // loop only continues after the previous batch's rows were deleted.
            val cursor = db.query(
                "inspector_events",
                arrayOf("id", "eventJson", "timestamp"),
                null, null, null, null,
                "timestamp ASC",
                BATCH_SIZE.toString()
            )
            val pendingEvents = mutableListOf<PendingEvent>()
            cursor.use {
                while (it.moveToNext()) {
                    pendingEvents.add(
                        PendingEvent(
                            json = it.getString(1),
                            id = it.getLong(0),
                            timestamp = it.getLong(2)
                        )
                    )
                }
            }

            // Rows may be gone since count() ran, so an empty read ends the loop early.
            if (pendingEvents.isEmpty()) break

            // Fill in default fields and drop null-valued keys.
            val batch = JSONArray()
            for (pending in pendingEvents) {
                val eventObj = JSONObject(pending.json)
                if (!eventObj.has("isDebugLog")) eventObj.put("isDebugLog", true)
                if (!eventObj.has("event_data")) eventObj.put("event_data", "")
                val debugObj = eventObj.optJSONObject("debug")
                if (debugObj != null && !eventObj.has("log_level")) {
                    eventObj.put("log_level", debugObj.optString("log_level", "info"))
                }
                // Keys are collected into a list first so removal does not change the key iterator
                // while it is in use.
                val nullKeys = eventObj.keys().asSequence().filter { key -> eventObj.isNull(key) }.toList()
                for (key in nullKeys) {
                    eventObj.remove(key)
                }
                batch.put(eventObj)
            }

            val response = batchTracker.send(baseUrl, applicationContext, token, batch.toString())

            // A "stop" or "error" reply stops the service whatever the status code. Unparseable
            // bodies fall through to the status check.
            response.body?.let {
                try {
                    val data = JSONObject(it).optString("data", "")
                    if (data == "stop" || data == "error") {
                        InspectorService.serviceHolder.instance().stop(applicationContext)
                        return Result.failure()
                    }
                } catch (e: Exception) {
                    // Ignore parse errors
                }
            }

            val statusCode = response.statusCode
            when (statusCode) {
                200 -> {
                    // Only the rows read in this pass are deleted, so events queued during the
                    // send stay for a later batch.
                    val idsToDelete = pendingEvents.map(PendingEvent::id)
                    if (idsToDelete.isNotEmpty()) {
                        val writableDb = dbHelper.writableDatabase
                        val placeholders = idsToDelete.joinToString(",") { "?" }
                        val args = idsToDelete.map { it.toString() }.toTypedArray()
                        writableDb.delete("inspector_events", "id IN ($placeholders)", args)
                    }
                    prefs.edit().putLong("WE_SYNC_FAILURES", 0L).apply()
                }
                -1 -> {
                    // Consecutive -1 results raise the count. On the fifth, the deadline becomes
                    // now + 60000 ms and the next run is scheduled 60000 ms out. Earlier failures
                    // retry after 10000 ms.
                    val failures = prefs.getLong("WE_SYNC_FAILURES", 0L) + 1L
                    PrefsWriter.putLong("WE_SYNC_FAILURES", failures, applicationContext)
                    if (failures >= MAX_FAILURES) {
                        val backoffTarget = System.currentTimeMillis() + BACKOFF_DELAY_MS
                        PrefsWriter.putLong("WE_BACKOFF_UNTIL", backoffTarget, applicationContext)
                        InspectorService.serviceHolder.instance().schedule(BACKOFF_DELAY_MS)
                        return Result.success()
                    }
                    InspectorService.serviceHolder.instance().schedule(SYNC_INTERVAL_MS)
                    return Result.success()
                }
                else -> {
                    // Any other status code stops the service and fails the work.
                    InspectorService.serviceHolder.instance().stop(applicationContext)
                    return Result.failure()
                }
            }
        }

        // Reached once every batch succeeded or the table emptied early. Polling continues at the
        // normal interval.
        InspectorService.serviceHolder.instance().schedule(SYNC_INTERVAL_MS)
        return Result.success()
    }
}
