/*
 * Applies a loaded pair of the latest submitted info (first) and a saved copy (second) without
 * overwriting a local draft. A non-empty saved copy wins when there is no draft; otherwise the
 * submitted snapshot is checked for size and schema before its rows are loaded, kept read-only or
 * left alone.
 */
package com.zalvato.threeendapp.ui

import org.json.JSONObject

internal class LoadLatestSuccessAction(
    private val loaded: Pair<JSONObject?, JSONObject?>,
    private val activity: MyInfoActivity
) : () -> Unit {
    override fun invoke() {
        val info = loaded.first
        val saved = loaded.second

        info?.let {
            // Base revision and hash are taken from info whenever it exists, even if its content
            // is later rejected.
            activity.baseRevision = it.optInt("revision")
            activity.baseContentHash = it.optString("contentHash")
        }

        // With no saved copy, these reset to 0 and empty, so values from an earlier load never
        // linger.
        activity.savedRevision = saved?.optInt("saveRevision") ?: 0
        activity.savedContentHash = saved?.optString("contentHash").orEmpty()
        activity.savedCanonical = saved?.optJSONObject("content")?.let(activity::canonicalInfo).orEmpty()

        // Any one of the three counts as a draft; for example, a pending request id alone blocks
        // both loads below.
        val hasLocalDraft = activity.dirty || activity.pendingContent.isNotBlank() || activity.pendingRequestId.isNotBlank()

        // A saved copy is loaded only when it would not replace a local draft.
        val savedContent = saved?.optJSONObject("content")
        // With a draft, this falls through to the snapshot checks; without one, the saved copy is
        // loaded and the method returns early.
        when {
            savedContent != null && savedContent.length() > 0 && hasLocalDraft -> Unit
            savedContent != null && savedContent.length() > 0 -> {
                activity.replaceRows(savedContent)
                activity.dirty = false
                activity.show("已读取保存的信息版本 ${activity.savedRevision}；只有点击“确认保存到信息”才会更新它。")
                return
            }
        }

        val content = info?.optJSONObject("content")
        val snapshot = info
        when {
            // An empty snapshot clears the base only when nothing is edited, so a dirty form keeps
            // its earlier base.
            content == null || content.length() == 0 -> {
                if (!activity.dirty) {
                    activity.baseRevision = 0
                    activity.baseContentHash = ""
                }
                activity.show("服务器中还没有已提交的信息。")
            }

            snapshot == null -> throw IllegalArgumentException("Required value was null.")

            // The size limit is checked before the schema, so a 41-entry snapshot is never loaded
            // into rows, legacy or not.
            content.length() > 40 -> {
                activity.setSnapshotReadOnly()
                activity.show("服务器中的最近信息超过本版本可完整编辑的40项，请勿在本机重新提交。")
            }

            !activity.isEditableSnapshot(snapshot) &&
                snapshot.optString("schemaVersion") in MyInfoActivity.LEGACY_SCHEMA_VERSIONS -> {
                // A legacy snapshot replaces the rows only when there is no draft, and is then
                // locked read-only.
                if (!hasLocalDraft) {
                    activity.replaceRows(content)
                    activity.setSnapshotReadOnly()
                }
                activity.show(
                    if (hasLocalDraft) {
                        "服务器中有旧版资料；已保留本地草稿。"
                    } else {
                        "服务器中的旧版资料已只读保留；不会自动转换或重新提交。"
                    }
                )
            }

            // A non-editable, non-legacy snapshot locks the form but leaves the current rows in
            // place.
            !activity.isEditableSnapshot(snapshot) -> {
                activity.setSnapshotReadOnly()
                activity.show("服务器中的资料合同无法安全迁移，已只读保留，请升级客户端。")
            }

            hasLocalDraft -> activity.show("服务器中已有最近信息；已保留本地草稿，没有覆盖。")

            else -> {
                activity.baseRevision = snapshot.optInt("revision")
                activity.baseContentHash = snapshot.optString("contentHash")
                activity.replaceRows(content)
                activity.show("已载入服务器中最近一次提交的信息版本 ${snapshot.optInt("revision")}。修改后再次提交会生成新申请。")
            }
        }
    }
}
