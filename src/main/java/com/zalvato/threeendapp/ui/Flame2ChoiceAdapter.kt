/*
 * Spinner adapter that passes both the closed view and the dropdown rows through style. For
 * TextViews, style sets the dialog text colour, the choice background, the text size and the
 * padding taken from Flame2DialogStyle.sizes. Views that are not TextViews are returned unchanged.
 */
package com.zalvato.threeendapp.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.zalvato.threeendapp.R

class Flame2ChoiceAdapter(
    context: Context,
    values: List<String>,
) : ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, values) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        style(super.getView(position, convertView, parent))

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        style(super.getDropDownView(position, convertView, parent))

    /**
     * Runs on every bind, including recycled convertViews, so the styling is reapplied each time.
     * The first value of choicePaddingPx sets both horizontal sides and the second sets top and
     * bottom.
     */
    private fun style(view: View): View {
        if (view is TextView) {
            view.setTextColor(view.context.getColor(R.color.flame2_dialog_text))
            view.setBackgroundResource(R.drawable.flame2_dialog_choice)
            val sizes = Flame2DialogStyle.sizes(view.context)
            view.setTextSize(sizes.choice)
            view.setPadding(
                sizes.choicePaddingPx.first,
                sizes.choicePaddingPx.second,
                sizes.choicePaddingPx.first,
                sizes.choicePaddingPx.second,
            )
        }
        return view
    }
}
