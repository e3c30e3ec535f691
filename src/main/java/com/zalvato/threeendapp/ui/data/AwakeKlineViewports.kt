/*
 * Keeps one viewport (center, node span, follow flag) per AwakeKlineLevel in an EnumMap and
 * replaces a level's AwakeKlineLayerViewport with a copy on every change, so edits to one level
 * never reach another. The constructor fills every level through resetAll before any read. Node
 * spans pass through AwakeKlineGesturePolicy.clampNodes and drags through dragCenter. The three
 * array getters and restore all use the enum's entry order, so arrays produced by centersArray,
 * nodesArray and followArray can be fed back to restore.
 */
package com.zalvato.threeendapp.ui.data

import com.zalvato.threeendapp.core.AwakeKlineLevel
import java.util.EnumMap

/** 每层独立的视窗状态(中心/节点跨度/跟随现在)。
 *  读写经本类单点达成,层之间互不感染。 */
internal class AwakeKlineViewports(now: Double) {
    /**
     * Sole holder of per-level state; getValue in get relies on every enum constant having an
     * entry here.
     */
    private val layers = EnumMap<AwakeKlineLevel, AwakeKlineLayerViewport>(AwakeKlineLevel::class.java)

    init {
        // Must run before any accessor, because getValue throws for a level that has no entry.
        resetAll(now)
    }

    fun get(level: AwakeKlineLevel): AwakeKlineLayerViewport = layers.getValue(level)

    fun center(level: AwakeKlineLevel): Double = get(level).center
    fun nodes(level: AwakeKlineLevel): Float = get(level).nodes
    fun following(level: AwakeKlineLevel): Boolean = get(level).followNow

    fun resetAll(now: Double) {
        AwakeKlineLevel.entries.forEach {
            // Each level starts centered on now, 9 nodes wide and following the present.
            layers[it] = AwakeKlineLayerViewport(now, 9f, true)
        }
    }

    fun setCenter(level: AwakeKlineLevel, center: Double) {
        // The center is stored as given, with no clamp, unlike setNodes.
        layers[level] = get(level).copy(center = center)
    }

    fun setNodes(level: AwakeKlineLevel, nodes: Float) {
        layers[level] = get(level).copy(nodes = AwakeKlineGesturePolicy.clampNodes(nodes))
    }

    fun unfollow(level: AwakeKlineLevel) { layers[level] = get(level).copy(followNow = false) }

    /**
     * Any drag clears followNow as well as moving the center, so isAway can then report the level
     * as away from now.
     */
    fun drag(level: AwakeKlineLevel, deltaMs: Double, start: Long, end: Long, maxOvershootMs: Double) {
        val current = get(level)
        layers[level] = current.copy(
            center = AwakeKlineGesturePolicy.dragCenter(
                current.center,
                deltaMs,
                start,
                end,
                maxOvershootMs,
            ),
            followNow = false,
        )
    }

    /** 回到现在:各层跟随标志复位,中心与节点不动。 */
    fun followAll() {
        AwakeKlineLevel.entries.forEach { layers[it] = get(it).copy(followNow = true) }
    }

    fun isAway(level: AwakeKlineLevel, now: Long): Boolean =
        AwakeKlineGesturePolicy.showBackToNow(following(level), center(level), now, level)

    /** 任一参与层滑离"现在"即 true。 */
    fun anyAway(levels: List<AwakeKlineLevel>, now: Long): Boolean =
        levels.any { isAway(it, now) }

    /** 该批各级视窗快照(中心, 节点跨度)。 */
    fun windows(levels: List<AwakeKlineLevel>): Map<AwakeKlineLevel, Pair<Double, Float>> =
        levels.associateWith { center(it) to nodes(it) }

    /**
     * Index i of each array is the i-th enum entry, the same mapping restore reads back.
     */
    fun centersArray(): DoubleArray = AwakeKlineLevel.entries.map { center(it) }.toDoubleArray()
    fun nodesArray(): FloatArray = AwakeKlineLevel.entries.map { nodes(it) }.toFloatArray()
    fun followArray(): BooleanArray = AwakeKlineLevel.entries.map { following(it) }.toBooleanArray()

    /** 从落盘恢复;任一数组为空、长度不符或含非有限值时整组拒绝并返回 false。 */
    fun restore(
        centers: DoubleArray?,
        nodes: FloatArray?,
        follow: BooleanArray?,
    ): Boolean {
        val size = AwakeKlineLevel.entries.size
        if (centers == null || nodes == null || follow == null) return false
        if (centers.size != size || nodes.size != size || follow.size != size) return false
        // Every check runs before any write, so a rejected restore leaves all layers unchanged;
        // the Boolean array needs only the null and length checks.
        if (centers.any { it.isInfinite() || it.isNaN() }) return false
        if (nodes.any { it.isInfinite() || it.isNaN() }) return false
        AwakeKlineLevel.entries.forEachIndexed { index, level ->
            layers[level] = AwakeKlineLayerViewport(
                centers[index],
                AwakeKlineGesturePolicy.clampNodes(nodes[index]),
                follow[index],
            )
        }
        return true
    }
}
