/*
 * Immutable record of one reminder: identity, information revision and hash, alarm, target and
 * expiry times, and shown text; data-class equality compares every field.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime

data class ThreeEndEstablishedReminder(
    val eventId: String,
    val userId: String,
    val applicationId: String,
    val informationNumber: String,
    val infoRevision: Int,
    val infoHash: String,
    val alarmAt: OffsetDateTime,
    val targetAt: OffsetDateTime,
    val effectUntil: OffsetDateTime,
    val title: String,
    val body: String,
    val contentHash: String,
    val sourceStandard: String? = null,
    val engineId: String? = null,
    val presentationProfileId: String? = null,
    val profileVersion: Int? = null,
    val profileHash: String? = null,
    val packageId: String = ""
)
