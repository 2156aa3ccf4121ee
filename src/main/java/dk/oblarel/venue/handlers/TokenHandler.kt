/*
 * Saves the token as Gson JSON under one key of a private SharedPreferences file and parses it
 * again on every read, so no copy is held in memory; instance() hands out one object bound to the
 * application context.
 */
package dk.oblarel.venue.handlers

import android.content.Context
import com.google.gson.Gson
import dk.oblarel.venue.models.venueapi.Token

/**
 * Keeps the JWT the venue API issued, across starts.
 */
class TokenHandler private constructor(private val context: Context) {

    var jwtToken: Token?
        get() = preferences().getString(KEY, null)?.let { Gson().fromJson(it, Token::class.java) }
        set(value) {
            // Null removes the key, so the getter then returns null; commit() finishes writing
            // before the setter returns.
            preferences().edit().putString(KEY, value?.let { Gson().toJson(it) }).commit()
        }

    private fun preferences() = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    companion object {
        private const val PREFERENCES = "venue_token"
        private const val KEY = "JWT_TOKEN"
        private var sInstance: TokenHandler? = null

        @Synchronized
        fun instance(context: Context): TokenHandler {
            val app = context.applicationContext
            // Keeps the cached object only while it holds the same application context; otherwise
            // a new one replaces it.
            return sInstance?.takeIf { it.context === app } ?: TokenHandler(app).also { sInstance = it }
        }
    }
}
