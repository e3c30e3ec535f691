package com.zalvato.threeendapp.ui.tip

import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 投币爱心的屏幕几何与游走轨道——纯函数，无 Android UI 依赖。
 */
internal object TipHeartGeometry {

    /** 爱心游走轨道一天转完一圈的周期（毫秒） */
    private const val DAY_MS = 24L * 60L * 60L * 1000L

    /** 圆形屏顶端保留的高度比例。 */
    const val WATCH_TOP_ROW_FRACTION = 0.14f

    /** 归一化游走轨道：坐标系量 [0,1]*[0,1]，调用方再乘进画布 */
    fun trackFraction(now: Long): Pair<Float, Float> {
        // Taking the time modulo one day makes the orbit repeat every day.
        val t = (now % DAY_MS).toDouble() / DAY_MS
        val phase = 2.0 * PI * t
        val x = 0.5 + 0.5 * sin(phase)
        // sin(2θ+π/2) = cos 2θ = 1 − 2sin²θ, so the path is a parabolic arc traced back and forth;
        // t=0 gives (0.5, 1).
        val y = 0.5 + 0.5 * sin(2.0 * phase + PI / 2.0)
        return x.toFloat() to y.toFloat()
    }

    /**
     * 圆表盘的内接正方形安全区：返回它的 (l, t, r, b) 矩形。
     */
    fun watchSafeSquare(w: Float, h: Float): FloatArray {
        // This is the square inscribed in a circle of diameter min(w,h), centred; e.g. 400 gives a
        // side of about 282.8.
        val side = min(w, h) / sqrt(2f)
        val l = (w - side) / 2f
        val t = (h - side) / 2f
        return floatArrayOf(l, t, l + side, t + side)
    }

    /**
     * 手机发送槽布局：返回 (窗口宽, 内边距, 码边长)。
     *
     * 任一侧码的边长 = (窗口宽 − 2·内边距 − gap) / 2；边长小于 0.42·screenWidth 时
     * 收窄内边距（最少 4dp）。
     */
    fun phoneTipLayout(screenWidth: Int, density: Float): IntArray {
        val totalWidth = (screenWidth * 0.92f).toInt()
        val gap = (8 * density).toInt()
        var outset = (12 * density).toInt()
        val queenMinSide = kotlin.math.ceil(screenWidth * 0.42).toInt()
        // With width 400 and density 2, the side is (368−48−16)/2 = 152, below 168, so outset
        // becomes 8 and the side 168. Outset never drops below 4dp, so the side can still end up
        // short.
        if ((totalWidth - outset * 2 - gap) / 2 < queenMinSide) {
            outset = maxOf((4 * density).toInt(), (totalWidth - gap - queenMinSide * 2) / 2)
        }
        return intArrayOf(totalWidth, outset, (totalWidth - outset * 2 - gap) / 2)
    }

    /**
     * 圆表盘上两块码以 gap 相隔并排时，能容进半径 (min/2 − edge) 圆内的码边长：
     * 解 1.25·s² + gap·s + (gap/2)² − r² = 0 的正根。
     */
    fun watchBandCodeSide(w: Float, h: Float, gap: Float, edge: Float): Float {
        val m = minOf(w, h) / 2f - edge
        val b = gap / 2f
        // This is the quadratic formula with a=1.25 and a linear term gap = 2b, so 4ac becomes
        // 5(b²−m²); gap 0 gives m/√1.25.
        return (-2f * b + sqrt(4f * b * b - 5f * (b * b - m * m))) / 2.5f
    }

    /**
     * 游走轨道的 (l, t, r, b)：落在安全区内，顶边不高于顶端保留行，右、下边减去 size
     * 使整个图都在区内。
     */
    fun watchTrackBounds(w: Float, h: Float, size: Float): FloatArray {
        val l: Float; val t: Float; val r: Float; val b: Float
        val safe = watchSafeSquare(w, h)
        l = safe[0]; t = safe[1]; r = safe[2]; b = safe[3]
        val trackTop = maxOf(t, h * WATCH_TOP_ROW_FRACTION)
        // maxOf keeps right ≥ left and bottom ≥ top when size exceeds the room, collapsing the
        // track to a line or a point.
        return floatArrayOf(l, trackTop, maxOf(l, r - size), maxOf(trackTop, b - size))
    }
}
