/*
 * Draws a circular button icon sized to its bounds, showing a plus or a trash-can outline chosen
 * by kind. Primary icons get an orange horizontal gradient and dark strokes, while others get a
 * dark blue fill, an outline ring and light strokes. The drawable tracks the pressed state itself:
 * onStateChange flips a flag and invalidates, and draw adds a translucent white overlay while that
 * flag is set. setAlpha and setColorFilter forward to all three paints so the whole icon fades or
 * tints together.
 */
package com.zalvato.threeendapp.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable

/** 目录中使用的圆形加号与删除图标。 */
internal class DirectoryRoundIcon(
    private val kind: Int,
    private val primary: Boolean,
    private val density: Float,
) : Drawable() {
    /**
     * Mirrors android state_pressed and is changed only in onStateChange.
     */
    private var pressed = false
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.4f * density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = if (primary) Color.rgb(36, 25, 16) else Color.rgb(222, 232, 244)
    }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = density
        color = Color.rgb(50, 78, 108)
    }

    /**
     * Values for kind. Any value other than PLUS draws the delete glyph.
     */
    companion object {
        const val PLUS = 0
        const val DELETE = 1
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val cx = b.exactCenterX()
        val cy = b.exactCenterY()
        // The radius is inset by one dp so the 1dp ring stroke, which is centred on the circle
        // edge, stays inside the bounds.
        val radius = minOf(b.width(), b.height()) / 2f - density
        if (primary) {
            // The gradient is rebuilt on each draw so it follows the current centre and radius
            // after bounds change.
            fill.shader = LinearGradient(
                cx - radius,
                cy,
                cx + radius,
                cy,
                Color.rgb(255, 155, 61),
                Color.rgb(255, 190, 92),
                Shader.TileMode.CLAMP,
            )
        } else {
            fill.shader = null
            // Paint.setColor also sets alpha, so the current fill.alpha is passed in to keep any
            // value given through setAlpha.
            fill.color = Color.argb(fill.alpha, 18, 38, 63)
        }
        canvas.drawCircle(cx, cy, radius, fill)
        if (!primary) canvas.drawCircle(cx, cy, radius, ring)
        if (pressed) {
            // 按下时叠加一层半透明白色高光。
            val pressedFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(40, 255, 255, 255) }
            canvas.drawCircle(cx, cy, radius, pressedFill)
        }
        // The glyph half-size is 42% of the radius; e.g. a radius of 20 gives plus arms reaching
        // 8.4 px each side of centre.
        val s = radius * 0.42f
        if (kind == PLUS) {
            canvas.drawLine(cx - s, cy, cx + s, cy, line)
            canvas.drawLine(cx, cy - s, cx, cy + s, line)
        } else {
            val topY = cy - s * 0.62f
            canvas.drawLine(cx - s, topY, cx + s, topY, line)
            canvas.drawLine(cx - s * 0.34f, topY - s * 0.34f, cx + s * 0.34f, topY - s * 0.34f, line)
            val body = Path().apply {
                moveTo(cx - s * 0.74f, topY)
                lineTo(cx - s * 0.58f, cy + s)
                lineTo(cx + s * 0.58f, cy + s)
                lineTo(cx + s * 0.74f, topY)
            }
            canvas.drawPath(body, line)
            canvas.drawLine(cx - s * 0.22f, topY + s * 0.40f, cx - s * 0.18f, cy + s * 0.66f, line)
            canvas.drawLine(cx + s * 0.22f, topY + s * 0.40f, cx + s * 0.18f, cy + s * 0.66f, line)
        }
    }

    /**
     * Returning true makes the framework deliver state changes to onStateChange.
     */
    override fun isStateful(): Boolean = true

    override fun onStateChange(state: IntArray): Boolean {
        // Returns false when the pressed flag is unchanged, so the view skips a redraw.
        val nextPressed = state.any { it == android.R.attr.state_pressed }
        if (nextPressed == pressed) return false
        pressed = nextPressed
        invalidateSelf()
        return true
    }

    override fun setAlpha(alpha: Int) {
        fill.alpha = alpha
        line.alpha = alpha
        ring.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fill.colorFilter = colorFilter
        line.colorFilter = colorFilter
        ring.colorFilter = colorFilter
    }

    /**
     * Always reports translucent because the antialiased circle edges and any reduced alpha leave
     * partly transparent pixels.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
