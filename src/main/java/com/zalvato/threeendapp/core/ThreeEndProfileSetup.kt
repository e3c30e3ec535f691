/*
 * Holds the save state and identity of a profile schema.
 */
package com.zalvato.threeendapp.core

data class ThreeEndProfileSetup(
    val currentSchemaSaved: Boolean,
    val latestSaveRevision: Int,
    val schemaVersion: String,
    val schemaHash: String,
)
