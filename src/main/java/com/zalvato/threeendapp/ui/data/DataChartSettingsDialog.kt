/*
 * Builds a chart-settings dialog whose content is redrawn from scratch after every choice. The
 * current value lives in the local `settings` variable. Each chip's click handler builds a
 * modified copy and passes it to `change`, which stores it, reports it and calls `render`.
 * `render` clears `root` and rebuilds every row from the new value, so selection highlights, the
 * range heading and the footer hint always match `settings`. Typed counts are checked by
 * `DataChartPolicy.parseCount`, and every count is passed through `clampCount` before it is
 * stored.
 */
package com.zalvato.threeendapp.ui.data

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.util.TypedValue
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvato.threeendapp.core.AwakeKlineLevel

/**
 * Chart settings dialog: a level multi-select, a one-number before/after range
 * (counted in a chosen unit, by default following the coarsest selected level),
 * and the unit itself. Every change is reported through onChanged and the
 * content is rebuilt.
 */
object DataChartSettingsDialog {
    fun show(activity: Activity, initial: DataChartSettings, onChanged: (DataChartSettings) -> Unit): Unit {
        // Click handlers read this variable when they run rather than when they were created, so
        // they always see the latest value even between rebuilds.
        var settings = initial

        // Converts dp to pixels, rounding to the nearest pixel; for example, 18dp at density 2.75
        // gives 49.5 + 0.5 = 50.0, which becomes 50.
        fun dp(v: Int): Int = (v * activity.resources.displayMetrics.density + 0.5f).toInt()

        fun text(label: String, size: Int, color: Int? = null, bold: Boolean = false) =
            TextView(activity).apply {
                setText(label); setTextColor(color ?: Color.rgb(206, 220, 238)); setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
                if (bold) typeface = Typeface.DEFAULT_BOLD
            }

        fun heading(label: String) = text(label, 13, Color.rgb(255, 177, 88), true).apply {
            setPadding(0, dp(10), 0, dp(6))
        }

        // Declared before assignment because `change` and the chip handlers call `render`, while
        // `render` creates those chips. It is assigned further down before the first `render()`;
        // calling `change` earlier would throw `UninitializedPropertyAccessException`.
        lateinit var render: () -> Unit
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(12), dp(18), dp(6))
            setBackgroundColor(Color.rgb(16, 30, 52))
        }
        // The value is stored first so that `render` draws the same value that `onChanged` has
        // just received.
        fun change(next: DataChartSettings) {
            settings = next; onChanged(next); render()
        }
        fun chip(label: String, selected: Boolean, onClick: () -> Unit) = text(label, 13, if (selected) Color.rgb(20, 14, 6) else null).apply {
            gravity = android.view.Gravity.CENTER
            background = GradientDrawable().apply {
                cornerRadius = dp(14).toFloat()
                setColor(if (selected) Color.rgb(255, 164, 69) else Color.rgb(24, 42, 66))
                setStroke(dp(1), if (selected) Color.rgb(255, 164, 69) else Color.rgb(58, 86, 120))
            }
            setPadding(dp(10), dp(5), dp(10), dp(5))
            setOnClickListener { onClick() }
        }
        fun row() = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL; setPadding(0, dp(2), 0, dp(2)) }
        fun LinearLayout.addChip(view: TextView): Unit {
            addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(6) })
        }

        // If `parseCount` returns null for the typed text, `onPicked` is not called and the input
        // dialog simply closes, leaving the settings unchanged.
        fun askOther(current: Int, onPicked: (Int) -> Unit) {
            val input = EditText(activity).apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                setText(current.toString()); setSelectAllOnFocus(true); hint = "1–99"
            }
            AlertDialog.Builder(activity)
                .setTitle("输入数字（1–99）")
                .setView(input)
                .setPositiveButton("确定") { _, _ -> DataChartPolicy.parseCount(input.text.toString())?.let(onPicked) }
                .setNegativeButton("取消", null).show()
        }

        // A count row — the quick counts + 其他 (opens a number input) — shared by
        // before and after.
        fun countRow(label: String, value: Int, onPicked: (Int) -> Unit) = row().apply {
            // A fixed label width keeps the chip columns of the 前 and 后 rows aligned.
            addView(text(label, 13), LinearLayout.LayoutParams(dp(28), LinearLayout.LayoutParams.WRAP_CONTENT))
            DataChartPolicy.QUICK_COUNTS.forEach { count ->
                addChip(chip(count.toString(), value == count) { onPicked(count) })
            }
            // When the value is not in `QUICK_COUNTS`, the 其他 chip is highlighted and shows the
            // value. Tapping it pre-fills the input with the current count.
            val other = !DataChartPolicy.QUICK_COUNTS.contains(value)
            addChip(
                chip(if (other) "其他 $value" else "其他", other) {
                    askOther(value, onPicked)
                },
            )
        }

        render = {
            root.removeAllViews()
            root.addView(heading("显示"))
            root.addView(
                row().apply {
                    AwakeKlineLevel.entries.forEach { level ->
                        addChip(
                            chip(level.label, settings.levels.contains(level)) {
                                // The range heading and unit row read `settings.unit`, so they are
                                // rebuilt along with the level chips after each toggle.
                                change(settings.copy(levels = DataChartPolicy.toggleLevel(settings.levels, level)))
                            },
                        )
                    }
                },
            )
            root.addView(heading("范围（按${settings.unit.label}，前后各几${settings.unit.label}）"))
            root.addView(
                countRow("前", settings.before) {
                    // Clamping applies to both quick picks and typed values before they are
                    // stored.
                    change(settings.copy(before = DataChartPolicy.clampCount(it)))
                },
            )
            root.addView(
                countRow("后", settings.after) {
                    change(settings.copy(after = DataChartPolicy.clampCount(it)))
                },
            )
            root.addView(
                row().apply {
                    addView(text("单位", 13), LinearLayout.LayoutParams(dp(36), LinearLayout.LayoutParams.WRAP_CONTENT))
                    // Picking a unit sets `explicitUnit` to a non-null value. The footer hint then
                    // switches from the follows-coarsest-level text to the snap-back text.
                    AwakeKlineRangeUnit.entries.forEach { unit ->
                        addChip(chip(unit.label, settings.unit == unit) { change(settings.copy(explicitUnit = unit)) })
                    }
                },
            )
            root.addView(
                text(
                    if (settings.explicitUnit == null) "单位跟着已选显示项里最粗的一级"
                    else "拖到范围边缘会回弹",
                    11,
                    Color.rgb(127, 149, 177),
                ).apply { setPadding(0, dp(6), 0, 0) },
            )
        }
        // `root` must be filled before the dialog is shown, because `render` otherwise runs only
        // after a change.
        render()

        // The 好 button has no listener and only dismisses the dialog, since every change was
        // already reported through `onChanged`. The window background is replaced with a rounded
        // shape in the same color as `root`.
        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setView(root)
            .setPositiveButton("好", null)
            .show()
            .window?.setBackgroundDrawable(
                GradientDrawable().apply {
                    cornerRadius = dp(18).toFloat()
                    setColor(Color.rgb(16, 30, 52))
                },
            )
    }
}
