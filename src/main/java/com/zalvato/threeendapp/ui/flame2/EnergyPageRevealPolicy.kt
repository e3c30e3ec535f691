/*
 * Computes the per-frame content alpha from timestamps alone. Data that is ready within the grace
 * period shows at full alpha at once, and data that arrives later fades in over fadeMs on a
 * smoothstep curve. contentAlpha should run each frame before showLoadingText and
 * nextFrameDelayMs, because it records the first frame, marks the loading text as shown and starts
 * the reveal. An instance covers a single reveal and has no reset.
 */
package com.zalvato.threeendapp.ui.flame2

/**
 * 能量页内容渐显策略（smoothstep 渐显）。
 *
 * 若 [loadingGraceMs] 内数据已就绪：内容直接完整显示。
 * 超过宽限仍未就绪：显示 [LOADING_TEXT]；数据到齐后在 [fadeMs] 内平滑渐显。
 *
 * 本类只做时间推算，不持有界面状态。
 */
class EnergyPageRevealPolicy(
    private val loadingGraceMs: Long = LOADING_GRACE_MS,
    private val fadeMs: Long = FADE_MS,
) {
    private var firstFrameAt = UNSET
    private var revealStartedAt = UNSET
    private var loadingShown = false

    /**
     * @param ready 数据就绪
     * @param nowMs 帧时钟时间戳
     * @return 内容 alpha ∈ [0,1]
     */
    fun contentAlpha(ready: Boolean, nowMs: Long): Float {
        markFrame(nowMs)
        if (revealStartedAt == UNSET) {
            if (ready) {
                // 已显示过加载文案则从此刻渐显；否则直接完整显示。
                revealStartedAt = if (loadingShown) nowMs else nowMs - fadeMs
            } else {
                // Example: first frame at 1000 and still not ready at 1500, so loading is marked
                // shown. Ready at 1800 gives alpha 0 there, rising to 1 at 2200.
                if (nowMs - firstFrameAt >= loadingGraceMs) loadingShown = true
                return 0f
            }
        }
        val t = ((nowMs - revealStartedAt).toFloat() / fadeMs).coerceIn(0f, 1f)
        // Smoothstep: t of 0.25 gives 0.15625, and t of 0.5 gives 0.5.
        return t * t * (3f - 2f * t)
    }

    /** true = 已超过宽限且内容尚未开始显示，此时渲染 [LOADING_TEXT]。 */
    fun showLoadingText(): Boolean = revealStartedAt == UNSET && loadingShown

    /**
     * 下一次需要重绘的时刻相对当前帧的毫秒数；0 = 立即，-1 = 无需再唤醒。
     */
    fun nextFrameDelayMs(nowMs: Long): Long = when {
        firstFrameAt == UNSET -> 0
        // Before the grace period ends, the delay runs to its end; for example, first frame at
        // 1000 and now at 1200 gives 300.
        revealStartedAt == UNSET -> if (!loadingShown) {
            (loadingGraceMs - (nowMs - firstFrameAt)).coerceAtLeast(0)
        } else -1
        nowMs - revealStartedAt >= fadeMs -> -1
        else -> 0
    }

    private fun markFrame(nowMs: Long) {
        if (firstFrameAt == UNSET) firstFrameAt = nowMs
    }

    companion object {
        const val LOADING_GRACE_MS = 500L
        const val FADE_MS = 400L
        const val LOADING_TEXT = ""

        private const val UNSET = Long.MIN_VALUE

        /** smoothstep：t*t*(3-2t)，两头平滑、中段顺。 */
        @JvmStatic
        fun crossfadeProgress(startedAtMs: Long, nowMs: Long): Float {
            val t = ((nowMs - startedAtMs).toFloat() / FADE_MS).coerceIn(0f, 1f)
            return t * t * (3f - 2f * t)
        }

        /** 两端身份都存在且不同 = 新包替换旧包。 */
        @JvmStatic
        fun isNewPackage(previousIdentity: String?, nextIdentity: String?): Boolean =
            previousIdentity != null && nextIdentity != null && previousIdentity != nextIdentity
    }
}
