package prefs

import android.content.Context

/** Writes into "we_inspector_prefs", the preferences that the inspector reads back. */
object PrefsWriter {
    fun putLong(key: String, value: Long, context: Context) {
        context.getSharedPreferences("we_inspector_prefs", Context.MODE_PRIVATE).edit().putLong(key, value).apply()
    }
}
