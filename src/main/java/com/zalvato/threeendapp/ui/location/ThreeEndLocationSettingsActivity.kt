/*
 * Builds the location settings screen entirely in code and rebuilds it from the stored settings on
 * each render(). Each control takes the settings object captured in that render, copies it with
 * one change and hands it to save(), which stores it and renders again. Travel mode appears only
 * at precision level 4. Turning it on can need two permission rounds, foreground and then
 * background. The flag travelAfterGrant carries that intent across onRequestPermissionsResult,
 * which then starts travel mode or asks for the next permission.
 */
package com.zalvato.threeendapp.ui.location

import android.Manifest
import android.app.Activity
import android.app.TimePickerDialog
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.core.location.ThreeEndLocationAutomation
import com.zalvato.threeendapp.core.location.ThreeEndLocationSettings
import com.zalvato.threeendapp.core.location.ThreeEndOneShotLocation
import com.zalvato.threeendapp.core.location.ThreeEndTravelModeService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 定位设置：自动定位总开关、定时时刻（最多 12 个）、间隔、精度一至四级、出行模式开关，
 * 以及自动定位所需的定位权限申请。视图全部在代码中构建；每次改动经
 * [ThreeEndLocationAutomation.saveSettings] 先存本地、再推送服务端，然后按存下的设置重绘。
 */
class ThreeEndLocationSettingsActivity : Activity() {
    /**
     * The single column that render() clears and fills again each time.
     */
    private lateinit var content: LinearLayout

    /** Set while the travel switch waits for a permission answer; the grant then turns it on. */
    private var travelAfterGrant = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16f), dp(16f), dp(16f), dp(28f))
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(getColor(R.color.flame2_dialog_background))
            addView(content)
        })
    }

    override fun onResume() {
        super.onResume()
        // Rendering on resume picks up permission and travel-mode changes made while the screen
        // was away.
        render()
    }

    private fun render() {
        val s = ThreeEndLocationAutomation.settings(this)
        content.removeAllViews()
        content.addView(text("定位设置", 22f, getColor(R.color.flame2_dialog_text)).apply { setTypeface(typeface, Typeface.BOLD) })
        // The prompt's answer reaches onRequestPermissionsResult with travelAfterGrant false,
        // which reapplies the automation and re-renders.
        if (!ThreeEndOneShotLocation.hasForegroundPermission(this)) {
            content.addView(note("未获得定位权限，自动定位不会取得位置。"))
            content.addView(button("允许定位", false) { requestPermissions(FOREGROUND, REQUEST_LOCATION) })
        }

        section("自动定位", ThreeEndLocationSettings.TEXT_AUTO)
        content.addView(CheckBox(this).apply {
            text = "自动定位"
            setTextColor(getColor(R.color.flame2_dialog_text))
            isChecked = s.autoLocate
            // The listener is attached after isChecked is set, so building the row does not
            // trigger a save.
            setOnCheckedChangeListener { _, checked -> save(s.copy(autoLocate = checked)) }
        })

        // The header shows the count against the cap, as in "2/MAX_TIMES".
        section("定时（${s.scheduledTimes.size}/${ThreeEndLocationSettings.MAX_TIMES}）", ThreeEndLocationSettings.TEXT_SCHEDULED)
        for (time in s.scheduledTimes) {
            content.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(text(time, 16f, getColor(R.color.flame2_dialog_text)), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // Deletes by the time's value, from the list captured in this render.
                addView(button("删除", false) { save(s.copy(scheduledTimes = s.scheduledTimes - time)) })
            })
        }
        // The add button disappears once the cap is reached.
        if (s.scheduledTimes.size < ThreeEndLocationSettings.MAX_TIMES) {
            content.addView(button("添加时刻", false) {
                TimePickerDialog(this, { _, hour, minute ->
                    save(s.copy(scheduledTimes = s.scheduledTimes + "%02d:%02d".format(Locale.ROOT, hour, minute)))
                }, 12, 0, true).show()
            })
        }

        section("间隔", ThreeEndLocationSettings.TEXT_FREQUENCY)
        // Three buttons per row; the current value is highlighted, and the picked index maps back
        // into the same options list.
        choices(ThreeEndLocationSettings.FREQUENCY_OPTIONS.map { ThreeEndLocationSettings.frequencyLabel(it) to (it == s.frequencyMinutes) }, 3) { index ->
            save(s.copy(frequencyMinutes = ThreeEndLocationSettings.FREQUENCY_OPTIONS[index]))
        }

        section("精度", null)
        // Levels are 1-based: button index 0 stores level 1, and the title and text lists share
        // that index.
        choices(ThreeEndLocationSettings.LEVEL_TITLES.mapIndexed { index, title ->
            "$title\n${ThreeEndLocationSettings.LEVEL_TEXTS[index]}" to (index + 1 == s.precisionLevel)
        }, 1) { index -> save(s.copy(precisionLevel = index + 1)) }

        // Travel mode is offered only at the highest precision level.
        if (s.precisionLevel == 4) {
            val now = System.currentTimeMillis()
            val active = s.travelActive(now)
            section("出行模式", if (active) {
                "开启中，${s.travelAutoOffAtMs?.let { SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(it)) } ?: "--:--"} 自动关闭"
            } else {
                "未开启；开启需要「始终允许」定位权限"
            })
            choices(ThreeEndLocationSettings.TRAVEL_DURATION_OPTIONS.map { ThreeEndLocationSettings.durationLabel(it) to (it == s.travelDurationMinutes) }, 3) { index ->
                save(s.copy(travelDurationMinutes = ThreeEndLocationSettings.TRAVEL_DURATION_OPTIONS[index]))
            }
            // The button is highlighted while travel mode is active; rendering right after the
            // toggle shows the new state.
            content.addView(button(if (active) "关闭出行模式" else "开启出行模式", active) {
                if (active) {
                    ThreeEndTravelModeService.turnOff(this, "settings")
                } else {
                    turnTravelOn()
                }
                render()
            })
        }
    }

    private fun save(value: ThreeEndLocationSettings) {
        ThreeEndLocationAutomation.saveSettings(this, value)
        render()
    }

    /**
     * The duration comes from the stored settings. When turnOn returns true, nothing more is
     * needed; otherwise the missing permission is requested.
     */
    private fun turnTravelOn() {
        val minutes = ThreeEndLocationAutomation.settings(this).travelDurationMinutes
        if (ThreeEndTravelModeService.turnOn(this, minutes)) return
        // 后台定位须在前台定位之后单独申请。
        travelAfterGrant = true
        requestPermissions(
            if (ThreeEndOneShotLocation.hasForegroundPermission(this)) arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION) else FOREGROUND,
            REQUEST_LOCATION,
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_LOCATION) return
        // Three outcomes: with background granted, travel mode starts. If foreground is now held
        // but this round did not ask for background, a second request follows and the method
        // returns early. Anything else drops the pending travel request.
        if (travelAfterGrant) {
            if (ThreeEndOneShotLocation.hasBackgroundPermission(this)) {
                travelAfterGrant = false
                ThreeEndTravelModeService.turnOn(this, ThreeEndLocationAutomation.settings(this).travelDurationMinutes)
            } else if (ThreeEndOneShotLocation.hasForegroundPermission(this) && Manifest.permission.ACCESS_BACKGROUND_LOCATION !in permissions) {
                requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), REQUEST_LOCATION)
                return
            } else {
                travelAfterGrant = false
            }
        }
        // A new grant lets the automation arm its movement listener.
        ThreeEndLocationAutomation.applySettings(this)
        render()
    }

    /**
     * A section title in orange and bold with top padding, followed by an optional secondary note.
     */
    private fun section(title: String, detail: String?) {
        content.addView(text(title, 16f, getColor(R.color.flame2_dialog_orange)).apply {
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(18f), 0, dp(2f))
        })
        if (detail != null) content.addView(note(detail))
    }

    /**
     * Lays out the options in rows of perRow equal-width buttons; pick receives the option's index
     * in the full list, not in its row.
     */
    private fun choices(options: List<Pair<String, Boolean>>, perRow: Int, pick: (Int) -> Unit) {
        options.withIndex().chunked(perRow).forEach { row ->
            content.addView(LinearLayout(this).apply {
                row.forEach { (index, option) ->
                    addView(
                        button(option.first, option.second) { pick(index) },
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                    )
                }
            })
        }
    }

    private fun button(label: String, highlighted: Boolean, onClick: () -> Unit): Button = Button(this).apply {
        text = label
        isAllCaps = false
        setBackgroundResource(R.drawable.flame2_dialog_choice)
        setTextColor(getColor(if (highlighted) R.color.flame2_dialog_orange else R.color.flame2_dialog_text))
        setOnClickListener { onClick() }
    }

    private fun note(value: String): TextView = text(value, 13f, getColor(R.color.flame2_dialog_text_secondary))

    private fun text(value: String, size: Float, color: Int): TextView = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
    }

    /**
     * Converts dp to pixels, rounding to nearest. Example: 16 dp at density 2.625 gives 42.5 px,
     * plus 0.5 is 43.
     */
    private fun dp(value: Float): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private companion object {
        // The request code for every permission request on this screen; other codes are ignored.
        const val REQUEST_LOCATION = 4830
        val FOREGROUND = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}
