/*
 * Pairs a binding string and a Long generation with a visible state.
 */
package com.zalvato.threeendapp.core

data class ThreeEndActiveFirstPublication(
    val binding: String,
    val generation: Long,
    val state: ThreeEndActiveFirstVisibleState
)
