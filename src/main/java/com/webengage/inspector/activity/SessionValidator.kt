/*
 * Posts the deep link's data map as JSON to the inspector API's /validate endpoint on the IO
 * dispatcher. On a 200 answer it stores the returned sync token, base URL and an absolute expiry
 * time as one JSON string under WE_INSPECTOR_DATA in we_inspector_prefs. A non-200 status or any
 * thrown exception becomes an error message, and the activity then shows either success or that
 * message.
 */
package com.webengage.inspector.activity

import android.content.Context
import batch.BatchTracker
import com.webengage.inspector.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Validates the deep link's session with the inspector API and stores the inspector data. Launched
 * on the activity's main scope.
 */
class SessionValidator(
    private val data: Map<String, String>,
    private val activity: InspectorDeepLinkActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The block's value carries the outcome: null means the session was stored, and a string
        // is the error text to show.
        val error = withContext(Dispatchers.IO) {
            try {
                val api = activity.getString(R.string.inspector_api_url)
                val response = BatchTracker.post("$api/validate", null, JSONObject(data).toString())
                val answer = JSONObject(response.body ?: "{}")
                if (response.statusCode != 200) {
                    // A 401 with {"message":"Invalid session"} gives "Invalid session"; a body
                    // without a message gives "HTTP 401".
                    answer.optString("message", "HTTP ${response.statusCode}")
                } else {
                    val session = answer.getJSONObject("data")
                    // parseExpiryTime returns a duration, so "30m" adds 1_800_000 ms to now to
                    // make the deadline.
                    val expiresAt = System.currentTimeMillis() +
                        activity.parseExpiryTime(session.optString("expiry", null))
                    val stored = JSONObject()
                        .put("token_to_sync", session.getString("token_to_sync"))
                        .put("base_url", session.getString("base_url"))
                        .put("expires_at", expiresAt)
                    activity.getSharedPreferences("we_inspector_prefs", Context.MODE_PRIVATE).edit()
                        .putString("WE_INSPECTOR_DATA", stored.toString()).apply()
                    null
                }
            } catch (e: Exception) {
                // A 200 answer without data, token_to_sync or base_url throws JSONException and
                // ends up here too.
                e.message ?: e.toString()
            }
        }
        if (error == null) activity.showSuccess() else activity.showError("Validation Failed", error)
    }
}
