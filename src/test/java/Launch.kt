/*
 * Works as a command-line driver built on Robolectric: it opens the deep link given in -Dlink and
 * prints the screen the activity ends on. Given -Devents, it queues those events, schedules a sync
 * through the test WorkManager and polls it to the end. It also defines open, awaitResult and
 * screen, which the other tests share.
 */
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.webengage.inspector.R
import com.webengage.inspector.activity.InspectorDeepLinkActivity
import database.EventDbHelper
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import service.InspectorService

/**
 * Plays the phone: opens the deep link given as -Dlink, prints the screen that it ends on and, given
 * -Devents, queues those events and lets WorkManager sync them.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val link = System.getProperty("link") ?: error("give the deep link as -Dlink='...'")
        val activity = open(link)
        // A link that the activity rejects by finishing leaves no screen to wait for.
        if (activity.isFinishing) {
            println("The activity finished.")
            return
        }
        awaitResult(activity)
        println(screen(activity))
        // With no -Devents property the elvis return ends the run after the screen is printed.
        val events = JSONArray(System.getProperty("events") ?: return)
        WorkManagerTestInitHelper.initializeTestWorkManager(activity)
        val db = EventDbHelper.provider.get(activity)
        for (i in 0 until events.length()) {
            val row = ContentValues()
            row.put("eventJson", events.getJSONObject(i).toString())
            row.put("timestamp", System.currentTimeMillis())
            db.writableDatabase.insert("inspector_events", null, row)
        }
        // Zero delay lets the request run at once. schedule gets WorkManager without a context, so
        // the test WorkManager must already be initialized.
        InspectorService.serviceHolder.instance().schedule(0)
        val workManager = WorkManager.getInstance(activity)
        // first() takes the request that was just enqueued under the unique name.
        val id = workManager.getWorkInfosForUniqueWork(InspectorService.WORK_NAME).get().first().id
        val end = System.currentTimeMillis() + 30000
        var state = workManager.getWorkInfoById(id).get()!!.state
        // Polls every 50 ms for at most 30 s, so the printed state may be unfinished if time runs
        // out; only this first request is awaited.
        while (!state.isFinished && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            state = workManager.getWorkInfoById(id).get()!!.state
        }
        println("Sync work: $state")
        println("Rows left: ${db.count()}")
    }
}

/**
 * setup() moves the activity through create, start and resume with the link as its ACTION_VIEW
 * intent.
 */
fun open(link: String): InspectorDeepLinkActivity = Robolectric
    .buildActivity(InspectorDeepLinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    .setup().get()

/** Runs the main looper until the screen leaves "Connecting...", for 15 seconds at most. */
fun awaitResult(activity: Activity): String {
    val title = activity.requireViewById<TextView>(R.id.title_text)
    val end = System.currentTimeMillis() + 15000
    while (true) {
        // Idling runs the tasks posted to the main looper, which lets the title change once
        // validation answers.
        shadowOf(Looper.getMainLooper()).idle()
        // After 15 s the title is returned as it is, so a caller then sees "Connecting...".
        if (title.text.toString() != "Connecting..." || System.currentTimeMillis() > end) return title.text.toString()
        Thread.sleep(20)
    }
}

/** The title, the message and the visible buttons. */
fun screen(activity: Activity): String {
    val lines = listOf(R.id.title_text, R.id.message_text).map { activity.requireViewById<TextView>(it).text }
    val buttons = listOf(R.id.action_button, R.id.cancel_button).map { activity.requireViewById<Button>(it) }
    // Hidden buttons are left out, for example "Invalid Data\nFailed to decode inspector session
    // data.\n[Retry]\n[Close]".
    return (lines + buttons.filter { it.visibility == View.VISIBLE }.map { "[${it.text}]" }).joinToString("\n")
}
