/*
 * Predicate that finds the InfoRow whose root is this very LinearLayout, compared by identity
 * rather than equality.
 */
package com.zalvato.threeendapp.ui

import android.widget.LinearLayout

internal class InfoRowMatchesRow(private val row: LinearLayout) : (MyInfoActivity.InfoRow) -> Boolean {
    override fun invoke(row2: MyInfoActivity.InfoRow): Boolean = row2.root === row
}
