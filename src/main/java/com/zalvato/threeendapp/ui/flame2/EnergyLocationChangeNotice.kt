/*
 * Runs one process-wide state machine for the silent data update that follows a location change,
 * and derives the banner text, data hiding and refresh pacing from it. begin starts the UPDATING
 * phase. Callers then poll observe with the latest package facts and the current time, and redraw
 * when it returns true. fail can also force the failed phase. The single state field is volatile
 * and is always replaced whole: writers are synchronized, while the read-only helpers read it
 * without taking the lock.
 */
package com.zalvato.threeendapp.ui.flame2

/**
 * 手机端「更换位置」的静默更新公告板（只负责状态机与文案）。
 *
 * - 正在更新/更新失败时能量区隐藏数据（见 [hidesData]）。
 * - 结束条件：监听到就绪的包、不是旧位置数据，且位置名与更换目标一致。
 * - 超时：[TIMEOUT_MS] 内未结束 → 失败态。
 * - 完成态：保持 [DONE_SHOW_MS] 后退回正常页。
 */
object EnergyLocationChangeNotice {

    enum class Phase { NONE, UPDATING, DONE, FAILED }

    /**
     * Immutable snapshot of the state. Transitions use copy, so the location name chosen in begin
     * carries through FAILED and DONE.
     */
    data class State(
        val phase: Phase,
        val locationName: String = "",
        /** 进入本阶段的 epoch 毫秒：UPDATING 用于超时起算，DONE 用于展示倒计时。 */
        val since: Long = 0L,
        /** 失败原因。 */
        val reason: String = "",
    )

    const val HIDDEN_DATA_TEXT = ""

    /** 更新中按此间隔主动刷新。 */
    const val UPDATING_REFRESH_MS = 5_000L

    const val TIMEOUT_MS = 120_000L

    const val DONE_SHOW_MS = 3_000L

    @Volatile
    private var state: State = State(Phase.NONE)

    @JvmStatic
    fun current(): State = state

    @JvmStatic
    @Synchronized
    fun begin(locationName: String, nowMs: Long) {
        val name = locationName.trim()
        // A blank name is ignored and leaves the current phase as it was. A non-blank name
        // restarts UPDATING even over DONE or FAILED, which also resets the timeout clock.
        if (name.isEmpty()) return
        state = State(Phase.UPDATING, name, nowMs)
    }

    /** 进入更新失败态（仅在更新中/已失败时生效）。 */
    @JvmStatic
    @Synchronized
    fun fail(reason: String, nowMs: Long) {
        val st = state
        // Has no effect from NONE or DONE. Calling it again while already FAILED refreshes since
        // and reason.
        if (st.phase != Phase.UPDATING && st.phase != Phase.FAILED) return
        state = st.copy(phase = Phase.FAILED, since = nowMs, reason = reason.trim().ifEmpty { "" })
    }

    /**
     * 用最新内存态观察结束条件/超时，必要时迁移状态。返回值 = 状态是否发生变化（调用方据此重绘）。
     *
     * @param confirmedLocationName 最新就绪包的位置名
     */
    @JvmStatic
    @Synchronized
    fun observe(
        packageReady: Boolean,
        previousLocationData: Boolean,
        confirmedLocationName: String?,
        nowMs: Long,
    ): Boolean {
        val st = state
        return when (st.phase) {
            Phase.NONE -> false
            Phase.DONE -> {
                // The state is cleared only when observe is called. For example, DONE entered at
                // 10000 returns to NONE on the first observe at 13000 or later.
                if (nowMs - st.since >= DONE_SHOW_MS) {
                    state = State(Phase.NONE); true
                } else false
            }
            Phase.UPDATING, Phase.FAILED -> {
                // FAILED can still complete: a matching ready package that arrives after a timeout
                // moves the state straight to DONE and clears the reason.
                val done = packageReady &&
                    !previousLocationData &&
                    sameName(confirmedLocationName, st.locationName)
                if (done) {
                    state = st.copy(phase = Phase.DONE, since = nowMs, reason = "")
                    true
                } else if (st.phase == Phase.UPDATING && nowMs - st.since >= TIMEOUT_MS) {
                    state = st.copy(phase = Phase.FAILED, since = nowMs, reason = "")
                    true
                } else false
            }
        }
    }

    /** 能量区是否必须隐藏数据（正在更新/更新失败）。 */
    @JvmStatic
    fun hidesData(): Boolean =
        state.phase == Phase.UPDATING || state.phase == Phase.FAILED

    /** 底部槽位文案（所有非 NONE 子态）；null = 不显示。 */
    @JvmStatic
    fun bannerText(): String? {
        val st = state
        return when (st.phase) {
            Phase.NONE -> null
            Phase.DONE -> "" + shortName(st.locationName) + ""
            Phase.UPDATING -> "" + shortName(st.locationName) + "，数据更新中…"
            Phase.FAILED -> "" + shortName(st.locationName) + "" + st.reason
        }
    }

    /** 更新中返回主动刷新间隔；非更新中返回 null。 */
    @JvmStatic
    fun refreshDelayMs(): Long? =
        if (state.phase == Phase.UPDATING) UPDATING_REFRESH_MS else null

    /**
     * 简写位置名（纯字符串逻辑）：拆分后有两段以上取第二段，否则取首个非空段；
     * 再去掉后缀（去皮后为空则保留原段）。无可用段时原样返回。
     */
    @JvmStatic
    fun shortName(name: String): String {
        // If no non-blank piece exists, the name is returned unchanged. Otherwise the second
        // non-empty trimmed piece is used when there are at least two, and the first one when
        // there is only one.
        val first = name.split(*charArrayOf()).firstOrNull { it.isNotBlank() }?.trim() ?: return name
        val parts = name.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
        val city = if (parts.size >= 2) parts[1] else first
        return city.removeSuffix("").ifEmpty { city }
    }

    /**
     * A null confirmed name never matches. Surrounding whitespace on either side is ignored.
     */
    private fun sameName(confirmed: String?, expected: String): Boolean =
        confirmed != null && confirmed.trim() == expected.trim()

    /** 测试用：清空阶段。 */
    @JvmStatic
    @Synchronized
    fun resetForTest() {
        state = State(Phase.NONE)
    }
}
