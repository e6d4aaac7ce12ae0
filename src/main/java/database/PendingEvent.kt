package database

/** One queued row of inspector_events. */
data class PendingEvent(val json: String, val id: Long, val timestamp: Long)
