/*
 * A clickable bell view that plays a key-tap haptic and runs onTap when pressed. It draws a red
 * dot when feedbackUnread is set or ThreeEndQuietSkipLog reports unseen entries. Setting
 * feedbackUnread redraws only on a real change. The skip log is read again on every draw, so a new
 * record shows only after the view redraws.
 */
package com.zalvato.threeendapp.ui.watchface

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.HapticFeedbackConstants
import android.view.View
import com.zalvato.threeendapp.core.quiet.ThreeEndQuietSkipLog

internal class WatchBellOverlay(context: Context) : View(context) {
    var feedbackUnread: Boolean = false
        set(value) { if (field != value) { field = value; invalidate() } }
    var onTap: Runnable? = null

    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        isClickable = true
        isFocusable = true
        contentDescription = "铃铛：服务、铃声与免打扰"
        setOnClickListener {
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            onTap?.run()
        }
    }

    /** 有未读反馈或有未看过的静默跳过记录时显示红点；读取失败按没有处理。 */
    fun badgeVisible(): Boolean =
        feedbackUnread || runCatching { ThreeEndQuietSkipLog.hasUnseen(context) }.getOrDefault(false)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!badgeVisible()) return
        val centerX = DOT_X_DP * density
        val centerY = DOT_Y_DP * density
        paint.style = Paint.Style.FILL
        // A 4.8dp dark disc goes under the 3.6dp red dot, leaving a 1.2dp outline.
        paint.color = Color.rgb(8, 20, 39)
        canvas.drawCircle(centerX, centerY, density * 4.8f, paint)
        paint.color = Color.rgb(255, 68, 62)
        canvas.drawCircle(centerX, centerY, DOT_RADIUS_DP * density, paint)
    }

    companion object {
        const val BELL_RIGHT_INSET_DP = 30f
        const val HIT_FROM_RIGHT_DP = 104f
        const val HIT_TOP_DP = 0f
        const val HIT_WIDTH_DP = 104f
        const val HIT_HEIGHT_DP = 52f
        /**
         * Dot centre in dp from the view's top-left corner, scaled by density at draw time.
         */
        const val DOT_X_DP = 85f
        const val DOT_Y_DP = 10f
        const val DOT_RADIUS_DP = 3.6f
    }
}
