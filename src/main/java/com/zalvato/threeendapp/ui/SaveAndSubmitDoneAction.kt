/*
 * Completes a successful save-and-submit. It re-enables the form and records the reread profile's
 * row key, revision, hash and canonical content as the new saved baseline, then adopts the
 * application's revision and hash as the base. It clears the in-flight save request and tries to
 * delete the local runtime draft and, for a profile that began as a new primary, its profile
 * draft. If either deletion fails, the cleanup is recorded on the activity, the editor goes
 * read-only, and the method stops there. Otherwise the directory is shown, uncertainty may be
 * reported, and the directory is reloaded.
 */
package com.zalvato.threeendapp.ui

import com.zalvato.threeendapp.core.ThreeEndProfileMissingItems
import com.zalvato.threeendapp.core.ThreeEndSession
import com.zalvato.threeendapp.core.watch.ThreeEndWatchDisplayName
import org.json.JSONObject

internal class SaveAndSubmitDoneAction(
    private val activity: MyInfoActivity,
    private val returnedRowKey: String,
    private val reread: JSONObject,
    private val canonical: String,
    private val result: JSONObject,
    private val isNewPrimaryAtStart: Boolean,
    private val session: ThreeEndSession,
    private val requestedProfileRole: String,
) : Function0<Unit> {
    override fun invoke() {
        activity.busy = false
        activity.setFormEnabled(true)
        activity.boundRowKey = returnedRowKey
        activity.savedRevision = reread.optInt("saveRevision")
        activity.savedContentHash = reread.optString("contentHash")
        // The canonical form of the reread content is preferred so the baseline matches what was
        // read back; the locally computed canonical is used only when the reread has no content
        // object.
        activity.savedCanonical = reread.optJSONObject("content")?.let(activity::canonicalInfo) ?: canonical
        // The primary user's name is what the watch face shows in place of the login id.
        if (requestedProfileRole == "primary") {
            ThreeEndWatchDisplayName.remember(activity, session.userId, reread.optJSONObject("content")?.optString(ThreeEndProfileMissingItems.NAME).orEmpty())
        }
        result.optJSONObject("application")?.let {
            // Missing fields keep the current base values: an absent revision defaults to the old
            // one, and a blank hash falls back to the old hash.
            activity.baseRevision = it.optInt("revision", activity.baseRevision)
            activity.baseContentHash = it.optString("contentHash").ifBlank { activity.baseContentHash }
        }
        // These resets discard the request id, canonical text and baselines kept for the save that
        // just finished.
        activity.saveRequestCanonical = ""
        activity.saveRequestId = ""
        activity.saveRequestBaselines = null
        activity.dirty = false
        val runtimeDraftCleared = activity.pendingStore.clear()
        // The new-primary draft is keyed by base URL, user id and the fixed key new:primary. When
        // the profile did not start as a new primary, there is nothing to clear, so this step
        // counts as cleared.
        val profileDraftCleared = if (isNewPrimaryAtStart) {
            activity.profileDraftStore.clearFor(
                session.baseUrl,
                session.userId,
                "new:primary",
            )
        } else {
            true
        }
        // The base URL and user id are stored with the pending flag so the cleanup targets the
        // same account. The includes-profile-draft flag records whether the new:primary draft must
        // also be cleared.
        if (!runtimeDraftCleared || !profileDraftCleared) {
            activity.successfulSaveCleanupPending = true
            activity.successfulSaveCleanupIncludesProfileDraft = isNewPrimaryAtStart
            activity.successfulSaveCleanupBaseUrl = session.baseUrl
            activity.successfulSaveCleanupUserId = session.userId
            activity.setSnapshotReadOnly()
            activity.show(
                "\u8D44\u6599\u5DF2\u63D0\u4EA4\uFF0C\u4F46\u672C\u673A" +
                    "\u65E7\u8349\u7A3F\u5C1A\u672A\u6E05\u9664\uFF1B\u8BF7\u70B9\u51FB\u8FD4\u56DE\u76EE\u5F55\u91CD\u8BD5\u6E05\u7406\u3002",
            )
            // Returning here skips showing the directory, reporting uncertainty and reloading.
            return
        }
        activity.showDirectoryState()
        // 主用户申请尚待开通会员时，提示目录暂列为普通用户。
        val pendingPrimaryMembership = MyInfoActivity.primaryAwaitingMembershipReview(
            requestedProfileRole, result,
        )
        if (pendingPrimaryMembership) activity.showNoticeBar("已提交，等待开通", false)
        // Uncertainty is reported for primary requests or when long-residence eligible, for the
        // info revision the result's application names; without one there is nothing to report on.
        val uncertaintySubmitted = requestedProfileRole == "primary" ||
            activity.longResidenceEligible
        // A missing application or revision gives 0, which skips the report; for example, revision
        // 5 on a primary request reports against revision 5.
        val infoRevision = result.optJSONObject("application")
            ?.optInt("revision", 0) ?: 0
        if (uncertaintySubmitted && infoRevision > 0) {
            activity.reportUncertainty(
                session,
                infoRevision,
            )
        }
        // The reload message depends on whether the primary request is still awaiting membership.
        activity.loadProfileDirectory(
            if (pendingPrimaryMembership) {
                "已申请为主用户：授予会员（开通）后才成为主用户；在此之前目录里暂列在「普通用户·开通中」。"
            } else {
                "信息目录已就绪。"
            },
        )
        if (pendingPrimaryMembership) {
            // The explanatory dialog is shown only for a pending primary membership, and only
            // after the directory reload has been started.
            activity.showFlameDialog(
                Flame2DialogStyle.builder(activity)
                    .setTitle("已申请为主用户")
                    .setMessage(
                        "资料已提交，并已申请设为主用户。\n\n" +
                            "账号目前还没有会员，开通（授予会员）后主用户才生效。" +
                            "在此之前，目录里暂时列在「普通用户·开通中」，不是选错了。",
                    )
                    .setPositiveButton("知道了", null)
                    .create(),
            )
        }
    }
}
