/*
 * Applies the server's resolution of the current profile's times to the editor. It clears any
 * pending ganzhi confirmation and updates the anchor context and timeline anchor. It then
 * refreshes the true-solar preview, may set the ganzhi year choice, and finally renders the full
 * response and shows a completion notice.
 */
package com.zalvato.threeendapp.ui

import org.json.JSONObject

internal class ResolveCurrentProfileDoneAction(
    private val response: JSONObject,
    private val activity: MyInfoActivity,
) : Function0<Unit> {
    override fun invoke() {
        // Times are read from "resolved", else from "resolution", else from the response itself.
        val resolution = response.optJSONObject("resolved")
            ?: response.optJSONObject("resolution")
            ?: response
        activity.invalidateGanzhiConfirmation()
        activity.controlledTimelineAnchorContextId = response.optJSONObject("anchorContext")
            ?.optString("anchorContextId")
            .orEmpty()
        val standard = resolution.optString("candidateStandardTime")
            .ifBlank { resolution.optString("standardTime") }
            .ifBlank { resolution.optString("gregorian") }
        // A blank result keeps the previous anchor rather than erasing it, whereas the context id
        // above is always replaced and becomes empty when absent.
        if (standard.isNotBlank()) {
            activity.controlledTimelineAnchor = standard
        }
        activity.refreshTrueSolarPreview(resolution.optString("trueSolarTime"))
        resolution.optJSONObject("yearAxis")?.let { axis ->
            val option = axis.optString("yearLabel").takeIf {
                // Only labels of four digits followed by a full-width bracketed two-character
                // cycle name, such as 1984（甲子）, are accepted; anything else leaves
                // ganzhiYearChoice unchanged.
                Regex("^\\d{4}（[甲乙丙丁戊己庚辛壬癸][子丑寅卯辰巳午未申酉戌亥]）$").matches(it)
            }
            if (option != null) {
                activity.ganzhiYearChoice = option
            }
        }
        // The whole response is rendered here, not just the extracted resolution object.
        activity.renderResolvedTimes(response)
        activity.show("\u670D\u52A1\u7AEF\u4E92\u63A8\u5B8C\u6210\uFF1A\u516C\u5386\u3001\u519C\u5386\u3001\u5E72\u652F\u65F6\u95F4\u5DF2\u53EA\u8BFB\u540C\u6B65\u3002")
    }
}
