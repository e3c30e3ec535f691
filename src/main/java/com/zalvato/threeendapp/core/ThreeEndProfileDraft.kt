/*
 * Holds one profile draft's identity, schema details, slot and serialized rows and UI state.
 */
package com.zalvato.threeendapp.core

data class ThreeEndProfileDraft(
    val baseUrl: String,
    val userId: String,
    val schemaVersion: String,
    val schemaHash: String,
    val slot: String,
    val rowsJson: String,
    val uiStateJson: String,
)
