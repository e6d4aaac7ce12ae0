package service

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.webengage.inspector.worker.EventSyncWorker
import java.util.concurrent.TimeUnit

/** Schedules the inspector's event sync and ends the inspector session. */
class InspectorService private constructor() {

    /**
     * Enqueues the next sync after delayMs. It is appended to the running sync, which the worker
     * itself calls this from, so that one is not cancelled.
     */
    fun schedule(delayMs: Long) {
        val request = OneTimeWorkRequestBuilder<EventSyncWorker>()
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .build()
        @Suppress("DEPRECATION")
        WorkManager.getInstance().enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    /** Cancels the scheduled sync and removes the inspector data, which ends the session. */
    fun stop(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        context.getSharedPreferences("we_inspector_prefs", Context.MODE_PRIVATE).edit().remove("WE_INSPECTOR_DATA").apply()
    }

    object Holder {
        private val service = InspectorService()

        fun instance() = service
    }

    companion object {
        const val WORK_NAME = "we_inspector_event_sync"

        val serviceHolder = Holder
    }
}
