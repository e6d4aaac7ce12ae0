/*
 * SQLite helper for one table, inspector_events, which keeps each queued event's JSON and
 * timestamp under an autoincrement id, and count returns its row count. Provider keeps one helper
 * per application context and builds a new one when a different application context arrives.
 */
package database

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The queue of inspector events waiting to be synced. */
class EventDbHelper private constructor(val app: Context) :
    SQLiteOpenHelper(app, "we_inspector_events.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE inspector_events(id INTEGER PRIMARY KEY AUTOINCREMENT, eventJson TEXT, timestamp INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun count(): Int = DatabaseUtils.queryNumEntries(readableDatabase, "inspector_events").toInt()

    /** Gives one shared helper for the application. */
    class Provider {
        private var helper: EventDbHelper? = null

        @Synchronized
        fun get(context: Context): EventDbHelper {
            val app = context.applicationContext
            // The reference check replaces the cached helper when the application context is not
            // the same object.
            return helper?.takeIf { it.app === app } ?: EventDbHelper(app).also { helper = it }
        }
    }

    companion object {
        val provider = Provider()
    }
}
