/*
 * Shows a three-column province / city / district picker dialog backed by
 * ThreeEndChinaLocationCatalog and hands the chosen ThreeEndLocationEntry to a callback. The
 * public show overloads and showCurrentLocation resolve a starting entry by name, then call
 * showThreeColumns, which owns the selection state as local variables captured by the click
 * listeners. A click in a column reloads the columns to its right from the catalog, clears their
 * selections and reports a DraftSelection. The confirm button only enables once a district row
 * holds a real entry. If the catalog throws at any point before the dialog is shown, an error
 * dialog appears instead.
 */
package com.zalvato.threeendapp.ui

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.zalvato.threeendapp.core.ThreeEndChinaLocationCatalog
import com.zalvato.threeendapp.core.ThreeEndLocationEntry
import com.zalvato.threeendapp.ui.watchpages.WatchPageCompact

object ThreeEndLocationPickerDialog {
    /**
     * Partial choice reported to callers as it changes; a blank code means that level is not
     * chosen, and all three default to empty.
     */
    data class DraftSelection(val provinceCode: String = "", val cityCode: String = "", val districtCode: String = "")

    /**
     * Convenience overload with no starting draft and a no-op draft callback.
     */
    fun show(context: Context, initialName: String, onSelected: (ThreeEndLocationEntry) -> Unit) {
        show(context, initialName, null, onDraftChanged = {}, onSelected)
    }

    /**
     * Resolves the entry named by initialName, lets non-blank draft codes override it, and opens
     * the picker with the birthplace-style title string.
     */
    fun show(
        context: Context,
        initialName: String,
        initialDraft: DraftSelection?,
        onDraftChanged: (DraftSelection) -> Unit,
        onSelected: (ThreeEndLocationEntry) -> Unit
    ) {
        try {
            val initial = ThreeEndChinaLocationCatalog.findByName(context, initialName)
            showThreeColumns(
                context,
                initial,
                initialDraft,
                "\u51fa\u751f\u5730\uff5c\u7701\u3000\u5e02\u3000\u533a\u53bf",
                onDraftChanged,
                onSelected
            )
        } catch (_: Throwable) {
            // Any Throwable from the catalog lookups or from building the picker ends here, and a
            // single-button message dialog is shown instead of the picker.
            Flame2DialogStyle.show(
                Flame2DialogStyle.builder(context)
                    .setTitle("\u5730\u70b9\u5e93\u8bfb\u53d6\u5931\u8d25")
                    .setMessage("\u65e0\u6cd5\u8bfb\u53d6\u771f\u5b9e\u5730\u70b9\u8d44\u6599\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002")
                    .setPositiveButton("\u786e\u5b9a", null)
                    .create()
            )
        }
    }

    /**
     * Same flow as show, but with its own title string, no draft to restore and drafts discarded,
     * so only the final onSelected result matters.
     */
    fun showCurrentLocation(context: Context, initialName: String, onSelected: (ThreeEndLocationEntry) -> Unit) {
        try {
            val initial = ThreeEndChinaLocationCatalog.findByName(context, initialName)
            showThreeColumns(
                context,
                initial,
                initialDraft = null,
                "\u5f53\u524d\u5730\u70b9\uff5c\u7701\u3000\u5e02\u3000\u533a\u53bf",
                onDraftChanged = {},
                onSelected
            )
        } catch (_: Throwable) {
            Flame2DialogStyle.show(
                Flame2DialogStyle.builder(context)
                    .setTitle("\u5730\u70b9\u5e93\u8bfb\u53d6\u5931\u8d25")
                    .setMessage("\u65e0\u6cd5\u8bfb\u53d6\u771f\u5b9e\u5730\u70b9\u8d44\u6599\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002")
                    .setPositiveButton("\u786e\u5b9a", null)
                    .create()
            )
        }
    }

    /**
     * Reconciles the starting codes against the catalog, builds three ListViews side by side, and
     * keeps the selected codes, lists and entry as mutable locals that the listeners below read
     * and rewrite.
     */
    private fun showThreeColumns(
        context: Context,
        initial: ThreeEndLocationEntry?,
        initialDraft: DraftSelection?,
        title: String,
        onDraftChanged: (DraftSelection) -> Unit,
        onSelected: (ThreeEndLocationEntry) -> Unit
    ) {
        val provinces = ThreeEndChinaLocationCatalog.provinces(context)
        // Non-blank draft codes take precedence over the entry resolved from the initial name.
        var selectedProvinceCode = initialDraft?.provinceCode?.takeIf { it.isNotBlank() } ?: initial?.provinceCode.orEmpty()
        var selectedCityCode = initialDraft?.cityCode?.takeIf { it.isNotBlank() } ?: initial?.cityCode.orEmpty()
        var selectedDistrictCode = initialDraft?.districtCode?.takeIf { it.isNotBlank() } ?: initial?.districtCode.orEmpty()
        // A blank province means no city query at all, and the city column shows its placeholder
        // row.
        var cities = if (selectedProvinceCode.isBlank()) {
            emptyList()
        } else {
            ThreeEndChinaLocationCatalog.cities(context, selectedProvinceCode)
        }
        // A city code not found under the chosen province is dropped; e.g. a draft city left over
        // from a different province becomes "", which then also empties districts.
        if (cities.none { it.cityCode == selectedCityCode }) {
            selectedCityCode = ""
        }
        // Districts load only when both upper codes survived, so a stale city never reaches the
        // catalog query.
        var districts = if (selectedProvinceCode.isBlank() || selectedCityCode.isBlank()) {
            emptyList()
        } else {
            ThreeEndChinaLocationCatalog.districts(context, selectedProvinceCode, selectedCityCode)
        }
        // The dialog can start confirmable only if the district code matches a loaded row;
        // otherwise the district code is cleared too.
        var selectedEntry = districts.firstOrNull { it.districtCode == selectedDistrictCode }
        if (selectedEntry == null) {
            selectedDistrictCode = ""
        }
        // Each adapter shows plain labels, while the parallel lists provinces, cities and
        // districts map a clicked position back to its entry.
        val provinceAdapter = LocationColumnAdapter(context, provinces.map { it.provinceName })
        val cityAdapter = LocationColumnAdapter(context, cityLabels(cities))
        val districtAdapter = LocationColumnAdapter(context, districtLabels(districts))
        // indexOfFirst gives -1 for an unmatched or blank code, which the adapter treats as
        // "nothing highlighted".
        provinceAdapter.selectedIndex = provinces.indexOfFirst { it.provinceCode == selectedProvinceCode }
        cityAdapter.selectedIndex = cities.indexOfFirst { it.cityCode == selectedCityCode }
        districtAdapter.selectedIndex = districts.indexOfFirst { it.districtCode == selectedDistrictCode }

        val provinceList = locationList(context, provinceAdapter)
        val cityList = locationList(context, cityAdapter)
        val districtList = locationList(context, districtAdapter)
        val status = TextView(context).apply {
            textSize = WatchPageCompact.sp(context, 13f)
            setTextColor(Color.rgb(255, 177, 88))
            setPadding(0, dp(context, 8), 0, 0)
        }
        val columns = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(column(context, "\u7701/\u5730\u533a", provinceList), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            addView(column(context, "\u5e02", cityList), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            addView(column(context, "\u533a\u53bf", districtList), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 12), dp(context, 6), dp(context, 12), 0)
            // Column height is a share of screen height capped by dp(460); e.g. 2000 px on a
            // non-watch gives 1280 px, then the cap applies if smaller.
            addView(columns, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, minOf(dp(context, 460), (context.resources.displayMetrics.heightPixels * if (WatchPageCompact.isWatch(context)) 0.50f else 0.64f).toInt())))
            addView(status, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val dialog = Flame2DialogStyle.builder(context)
            .setTitle(title)
            .setView(root)
            .setPositiveButton("\u786e\u8ba4", null)
            .setNegativeButton("\u53d6\u6d88", null)
            .create()
        // Buttons and listeners are wired inside the block passed to Flame2DialogStyle.show, so
        // getButton runs after the dialog has been handed to it.
        Flame2DialogStyle.show(dialog) {
            val confirmButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            // Enabled at start only when the initial codes resolved down to a district entry.
            confirmButton.isEnabled = selectedEntry != null
            provinceList.setOnItemClickListener { _, _, position, _ ->
                val province = provinces.getOrNull(position) ?: return@setOnItemClickListener
                // The highlight is refreshed before the same-province check, so tapping the
                // current province keeps the lower columns and their choices intact.
                provinceAdapter.select(position)
                if (province.provinceCode == selectedProvinceCode) return@setOnItemClickListener
                selectedProvinceCode = province.provinceCode
                selectedCityCode = ""
                selectedDistrictCode = ""
                selectedEntry = null
                // Changing province clears city, district and entry, reloads cities and leaves
                // districts empty, so the district column falls back to its placeholder.
                cities = ThreeEndChinaLocationCatalog.cities(context, selectedProvinceCode)
                districts = emptyList()
                cityAdapter.replace(cityLabels(cities))
                districtAdapter.replace(districtLabels(districts))
                // Scrolls the rebuilt columns back to their first row.
                cityList.setSelection(0)
                districtList.setSelection(0)
                confirmButton.isEnabled = false
                status.text = ""
                onDraftChanged(DraftSelection(selectedProvinceCode, "", ""))
            }
            // When cities is empty the column holds one placeholder label; getOrNull returns null
            // for it, so tapping it does nothing.
            cityList.setOnItemClickListener { _, _, position, _ ->
                val city = cities.getOrNull(position) ?: return@setOnItemClickListener
                cityAdapter.select(position)
                if (city.cityCode == selectedCityCode) return@setOnItemClickListener
                selectedCityCode = city.cityCode
                selectedDistrictCode = ""
                selectedEntry = null
                districts = ThreeEndChinaLocationCatalog.districts(context, selectedProvinceCode, selectedCityCode)
                districtAdapter.replace(districtLabels(districts))
                districtList.setSelection(0)
                confirmButton.isEnabled = false
                status.text = ""
                onDraftChanged(DraftSelection(selectedProvinceCode, selectedCityCode, ""))
            }
            // Only a district click sets selectedEntry, which is why confirmation requires working
            // through all three columns from left to right.
            districtList.setOnItemClickListener { _, _, position, _ ->
                val item = districts.getOrNull(position) ?: return@setOnItemClickListener
                districtAdapter.select(position)
                selectedEntry = item
                selectedDistrictCode = item.districtCode
                confirmButton.isEnabled = true
                status.text = ""
                onDraftChanged(DraftSelection(selectedProvinceCode, selectedCityCode, selectedDistrictCode))
            }
            // With no entry, the status prompt is shown and the dialog stays open; with one, the
            // full draft is reported before onSelected, and then the dialog is dismissed.
            confirmButton.setOnClickListener {
                val target = selectedEntry
                if (target == null) {
                    status.text = "\u8bf7\u4ece\u5de6\u5230\u53f3\u5b8c\u6210\u7701\u3001\u5e02\u3001\u533a\u53bf\u9009\u62e9\u3002"
                } else {
                    onDraftChanged(DraftSelection(target.provinceCode, target.cityCode, target.districtCode))
                    onSelected(target)
                    dialog.dismiss()
                }
            }
            // Widens the window to 96% of screen width, e.g. 1080 px wide gives 1036 px.
            dialog.window?.setLayout((context.resources.displayMetrics.widthPixels * 0.96f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Stacks a centred header above a list that takes all remaining height through its weight of
     * 1.
     */
    private fun column(context: Context, title: String, list: ListView): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 3), 0, dp(context, 3), 0)
            addView(TextView(context).apply {
                text = title
                textSize = WatchPageCompact.sp(context, 14f)
                gravity = Gravity.CENTER
                setTextColor(Color.rgb(216, 229, 245))
                setPadding(0, dp(context, 8), 0, dp(context, 8))
            }, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    /**
     * Wraps an adapter in a ListView with 1 px dividers.
     */
    private fun locationList(context: Context, adapter: LocationColumnAdapter): ListView {
        return ListView(context).apply {
            this.adapter = adapter
            dividerHeight = 1
            isVerticalScrollBarEnabled = true
        }
    }

    /**
     * An empty result becomes one placeholder label, so the column never looks blank; the click
     * listeners ignore that row.
     */
    private fun cityLabels(items: List<ThreeEndLocationEntry>): List<String> {
        return if (items.isEmpty()) listOf("\u9009\u5de6\u4fa7\u7701") else items.map { it.cityName }
    }

    private fun districtLabels(items: List<ThreeEndLocationEntry>): List<String> {
        return if (items.isEmpty()) listOf("\u9009\u5de6\u4fa7\u5e02") else items.map { it.districtName }
    }

    /**
     * Single-line text rows with one highlighted position, used for all three columns.
     */
    private class LocationColumnAdapter(
        private val context: Context,
        private var labels: List<String>
    ) : BaseAdapter() {
        /**
         * -1 means no row is highlighted; rows compare their position to this value when they are
         * drawn.
         */
        var selectedIndex = -1

        /**
         * New labels invalidate the old index, so the highlight is reset before the list redraws.
         */
        fun replace(next: List<String>) {
            labels = next
            selectedIndex = -1
            notifyDataSetChanged()
        }

        fun select(position: Int) {
            selectedIndex = position
            notifyDataSetChanged()
        }

        override fun getCount(): Int = labels.size
        override fun getItem(position: Int): String = labels[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled TextViews keep their old colour and background, so every property is set
            // again for each position.
            val view = (convertView as? TextView) ?: TextView(context)
            view.text = labels[position]
            view.textSize = WatchPageCompact.sp(view.context, 14f)
            view.gravity = Gravity.CENTER_VERTICAL
            view.setTextColor(if (selectedIndex == position) Color.WHITE else Color.rgb(216, 229, 245))
            view.setPadding(dp(view.context, 8), 0, dp(view.context, 6), 0)
            view.background = GradientDrawable().apply {
                cornerRadius = dp(view.context, 6).toFloat()
                setColor(if (selectedIndex == position) Color.rgb(37, 99, 235) else Color.TRANSPARENT)
            }
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(view.context, 44))
            return view
        }
    }

    /**
     * Watches defer to WatchPageCompact; elsewhere density scaling rounds half up, e.g. 12 dp at
     * density 2.75 gives 33.5 and then 33 px.
     */
    private fun dp(context: Context, value: Int): Int {
        if (WatchPageCompact.isWatch(context)) return WatchPageCompact.dp(context, value)
        return (value * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
