/*
 * Keeps the last display name for one user in private shared preferences and reads it back,
 * falling back to the trimmed login id when no name is stored for that user. Only one user's name
 * is held at a time, so remembering a name for another user replaces it.
 */
package com.zalvato.threeendapp.core.watch

import android.content.Context

object ThreeEndWatchDisplayName {
    private const val PREFS = "three_end_watch_display_name_v1"
    private const val KEY_USER = "user_id"
    private const val KEY_NAME = "name"

    fun remember(context: Context, userId: String, name: String) {
        val value = name.trim()
        // A blank user id or an empty trimmed name returns early and leaves any stored entry
        // untouched.
        if (userId.isBlank() || value.isEmpty()) return
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_USER, userId)
            .putString(KEY_NAME, value)
            .apply()
    }

    fun text(context: Context, userId: String, loginId: String): String {
        val saved = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .takeIf { userId.isNotBlank() && it.getString(KEY_USER, "") == userId }
            ?.getString(KEY_NAME, "")
            .orEmpty()
        return choose(saved, loginId)
    }

    internal fun choose(saved: String, loginId: String): String =
        saved.trim().ifEmpty { loginId.trim() }
}
