/*
 * Holds one my-info submission's fields as plain values, with the content kept as a JSON string.
 */
package com.zalvato.threeendapp.core

data class PendingMyInfoSubmission(
    val baseUrl: String,
    val userId: String,
    val schemaVersion: String,
    val schemaHash: String,
    val contentJson: String,
    val requestId: String,
    val baseRevision: Int,
    val baseContentHash: String
)
