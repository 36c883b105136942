package app.account

import android.content.Context
import android.content.SharedPreferences

/** The preferences file that a token store (CacheEditor kind 0) keeps its token in. */
class PreferenceStore(private val context: Context, private val name: String) {
    /**
     * MODE_PRIVATE keeps the file readable only by this app or apps that share its user ID.
     */
    fun getPreferences(): SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
}
