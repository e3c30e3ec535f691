/*
 * Opens a saved profile from the directory into the detail editor, and does so only while the
 * activity is still in DIRECTORY mode. It binds the row key and rejects unreadable snapshots. It
 * then copies the save revision, content hash and timeline anchor into the activity and loads the
 * form rows, preview and resolved times. After that it records the canonical baseline and clears
 * the dirty flag. Editing is allowed only when the role permits structured edits and the snapshot
 * itself is editable; otherwise the editor is locked once the detail state is shown.
 */
package com.zalvato.threeendapp.ui

import org.json.JSONObject

internal class OpenSavedProfileAction(
    private val activity: MyInfoActivity,
    private val profile: JSONObject,
    private val roleAllowsStructuredConfigEdit: Boolean,
    private val resolution: JSONObject,
    private val rowKey: String,
) : Function0<Unit> {
    override fun invoke() {
        // If the activity has left DIRECTORY mode since this action was created, nothing is
        // applied and no row key is bound.
        if (activity.profileMode != MyInfoActivity.ProfileMode.DIRECTORY) {
            return
        }
        // The profile's own rowKey wins, and a blank one falls back to the key the directory row
        // supplied.
        activity.boundRowKey = profile.optString("rowKey").ifBlank { rowKey }
        if (!activity.isReadableSavedProfile(profile)) {
            throw IllegalArgumentException("my_info_snapshot_unsupported")
        }
        val editable = roleAllowsStructuredConfigEdit &&
            activity.isEditableSnapshot(profile)
        val formContent = profile.optJSONObject("content")
            ?: throw IllegalArgumentException("Required value was null.")
        activity.savedRevision = profile.optInt("saveRevision")
        activity.savedContentHash = profile.optString("contentHash")
        // Some resolutions nest their times under "resolved", and otherwise the top-level object
        // is read. The anchor takes the first non-blank of candidateStandardTime, standardTime and
        // gregorian, so a blank candidate with a filled standardTime yields the standardTime
        // value.
        val resolved = resolution.optJSONObject("resolved") ?: resolution
        activity.controlledTimelineAnchor = resolved.optString("candidateStandardTime")
            .ifBlank { resolved.optString("standardTime") }
            .ifBlank { resolved.optString("gregorian") }
        activity.controlledTimelineAnchorContextId = resolution.optJSONObject("anchorContext")
            ?.optString("anchorContextId")
            .orEmpty()
        activity.replaceRows(formContent)
        activity.refreshTrueSolarPreview(resolved.optString("trueSolarTime"))
        activity.renderResolvedTimes(resolution)
        // The canonical form is computed after replaceRows, so later change detection starts from
        // the content just loaded, and dirty is reset to match.
        activity.savedCanonical = activity.canonicalInfo(formContent)
        activity.dirty = false
        activity.showEditorState(MyInfoActivity.ProfileMode.DETAIL)
        // The lock is applied after switching to DETAIL, and only for snapshots that failed the
        // editable check.
        if (!editable) activity.setSnapshotReadOnly()
        // Uncertainty is loaded only when the activity is long-residence eligible, and its result
        // goes to a separate callback object.
        if (activity.longResidenceEligible) activity.loadUncertainty(
            OpenSavedProfileUncertaintyCallback(
                activity,
            ),
        )
        // The notice text differs between editable and read-only snapshots.
        activity.show(
            if (editable) {
                "\u5DF2\u6253\u5F00\u6240\u9009\u4FE1\u606F\uFF1B\u8FD4\u56DE\u6216\u53D6\u6D88\u4E0D\u4F1A\u4FDD\u5B58\u4FEE\u6539\u3002"
            } else {
                "\u5DF2\u6253\u5F00\u65E7\u7248\u4FE1\u606F\uFF1B\u4EC5\u4F9B\u67E5\u770B\uff0c\u4E0D\u4F1A\u81EA\u52A8\u8F6C\u6362\u6216\u91CD\u65B0\u63D0\u4EA4\u3002"
            },
        )
    }
}
