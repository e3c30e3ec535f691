/*
 * Pairs a feature id with an optional minimum access level.
 */
package com.zalvato.threeendapp.core

data class FeatureDefinition(
    val id: String,
    val minimumLevel: AccessLevel?,
    val ruleConfirmed: Boolean = true
)
