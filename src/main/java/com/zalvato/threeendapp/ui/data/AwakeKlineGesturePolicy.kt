/*
 * Holds the pure math behind chart gestures: picking a drag direction once movement passes the
 * touch slop, zooming as a visible-node count kept between 1.5 and 60, toggling zoom on double
 * tap, and moving the center time with resistance past the range edges. Nothing here keeps state;
 * callers pass in the current center, node count and range on every call.
 */
package com.zalvato.threeendapp.ui.data

import com.zalvato.threeendapp.core.AwakeKlineLevel
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Pure gesture decisions for the awake K-line chart.
 */
internal object AwakeKlineGesturePolicy {
    const val MIN_NODES = 1.5f
    const val MAX_NODES = 60f
    const val DEFAULT_NODES = 9f

    /** Node count a double tap switches to when the chart is at the default zoom. */
    const val ZOOMED_NODES = 4f

    /** Fraction of a drag applied once the center would leave the renderable range. */
    const val EDGE_RESISTANCE = 0.35f

    const val MAX_OVERSCROLL_FRACTION = 0.25f

    enum class Direction { UNDECIDED, HORIZONTAL, VERTICAL }

    fun decide(dx: Float, dy: Float, slop: Float): Direction = when {
        // Movement shorter than slop stays undecided. Past the slop, a tie where abs(dx) equals
        // abs(dy) counts as vertical.
        hypot(dx.toDouble(), dy.toDouble()).toFloat() < slop -> Direction.UNDECIDED
        abs(dx) > abs(dy) -> Direction.HORIZONTAL
        else -> Direction.VERTICAL
    }

    fun clampNodes(nodes: Float): Float = nodes.coerceIn(MIN_NODES, MAX_NODES)

    fun zoomedNodes(
        current: Float,
        previousSpanX: Float,
        currentSpanX: Float,
    ): Float {
        // A zero, negative or non-finite span leaves the count unchanged apart from clamping,
        // which also avoids dividing by zero.
        if (previousSpanX <= 0f || currentSpanX <= 0f ||
            !previousSpanX.isFinite() || !currentSpanX.isFinite()
        ) return clampNodes(current)
        // The node count scales inversely with finger span: spreading from 100 to 200 px takes 9
        // nodes down to 4.5.
        return clampNodes(current * previousSpanX / currentSpanX)
    }

    /**
     * Any count within half a node of 9 switches to 4; any other count, including 4, returns to 9.
     */
    fun doubleTapTarget(current: Float): Float =
        if (abs(current - DEFAULT_NODES) < 0.5f) ZOOMED_NODES else DEFAULT_NODES

    fun dragCenter(
        center: Double,
        deltaMs: Double,
        start: Long,
        end: Long,
        maxOvershootMs: Double,
    ): Double {
        val proposed = center + deltaMs
        // Only a move that would land outside the range is damped: a 1000 ms drag moves 350 ms,
        // and the result is then held within maxOvershootMs of either edge.
        if (proposed < start || proposed > end) {
            return (center + deltaMs * EDGE_RESISTANCE)
                .coerceIn(
                    start.toDouble() - maxOvershootMs,
                    end.toDouble() + maxOvershootMs,
                )
        }
        return proposed
    }

    /**
     * An inverted range leaves the center as it is, because coerceIn throws when its minimum
     * exceeds its maximum.
     */
    fun clampCenter(center: Double, start: Long, end: Long): Double =
        if (end < start) center else center.coerceIn(
            start.toDouble(),
            end.toDouble(),
        )

    fun isOutside(center: Double, start: Long, end: Long): Boolean =
        center < start || center > end

    /**
     * Away means more than half of the finest level's node from now; with a one-hour node, that is
     * over 30 minutes.
     */
    fun isAwayFromNow(
        center: Double,
        nowMillis: Long,
        finest: AwakeKlineLevel,
    ): Boolean = abs(center - nowMillis) > finest.nodeMillis / 2.0

    fun showBackToNow(
        followNow: Boolean,
        center: Double,
        nowMillis: Long,
        finest: AwakeKlineLevel,
    ): Boolean = !followNow && isAwayFromNow(center, nowMillis, finest)
}
