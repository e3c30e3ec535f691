/*
 * Applies a loaded directory only while the activity is still in DIRECTORY mode, so a result that
 * arrives after a mode switch changes nothing.
 */
package com.zalvato.threeendapp.ui

import org.json.JSONObject

internal class ProfileDirectoryRenderAction(
    private val activity: MyInfoActivity,
    private val directory: JSONObject,
    private val completionMessage: String
) : () -> Unit {
    override fun invoke() {
        if (activity.profileMode != MyInfoActivity.ProfileMode.DIRECTORY) return
        // The base revision and hash are set before rendering.
        activity.baseRevision = directory.optInt("latestInfoRevision")
        activity.baseContentHash = directory.optString("latestInfoContentHash")
        activity.renderProfileDirectory(directory, completionMessage)
    }
}
