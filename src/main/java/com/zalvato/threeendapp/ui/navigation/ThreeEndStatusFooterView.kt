/*
 * A one-line footer that shows the current Asia/Shanghai time and the app version, rebuilt every
 * second through statusFooterLine with the test-build flag always true. Ticks run on a main-looper
 * handler only between attach and detach.
 */
package com.zalvato.threeendapp.ui.navigation

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

class ThreeEndStatusFooterView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextView(context, attrs) {
    private val handler = Handler(Looper.getMainLooper())
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    /**
     * If the package lookup fails or the version is blank, a placeholder label is shown instead.
     */
    private val versionName = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }.getOrDefault("").ifBlank { "未知" }

    // Refreshes the clock text once per second while attached.
    private val tick = object : Runnable {
        override fun run() {
            text = statusFooterLine(
                ZonedDateTime.now(BEIJING).format(formatter),
                versionName,
                true,
            )
            // The tick reschedules itself, so the chain stops only through removeCallbacks.
            handler.postDelayed(this, 1_000L)
        }
    }

    init {
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        setTextColor(Color.rgb(154, 174, 199))
        setBackgroundColor(Color.rgb(5, 13, 25))
        setPadding(8, 0, 8, 0)
        contentDescription = "北京时间和应用版本"
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Pending ticks are cleared first so a reattach does not start a second chain, and the
        // immediate run fills the text without waiting a second.
        handler.removeCallbacks(tick)
        tick.run()
    }

    override fun onDetachedFromWindow() {
        handler.removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    private companion object {
        val BEIJING: ZoneId = ZoneId.of("Asia/Shanghai")
    }
}
