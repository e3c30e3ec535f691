/*
 * Holds a stem and branch pair, compared by value as a data class.
 */
package com.zalvato.threeendapp.core

data class ThreeEndGanzhiFramePair(
    val stem: String,
    val branch: String,
)
