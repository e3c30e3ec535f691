/*
 * Holds one snapshot of an account's status as plain values: server time and user status, optional
 * application and membership details, an optional access application, the profile setup, and
 * optional counters, versions and revisions.
 */
package com.zalvato.threeendapp.core

/**
 * Only serverTime, userStatus and profileSetup must be given; fields after profileSetup default to
 * null and may be left out.
 */
data class ThreeEndAccountStatus(
    val serverTime: String,
    val userStatus: String,
    val applicationId: String?,
    val applicationState: String?,
    val applicationSubmittedAt: String?,
    val applicationReviewedAt: String?,
    val applicationNote: String?,
    val membershipLevel: String?,
    val membershipStartsAt: String?,
    val membershipExpiresAt: String?,
    val membershipActive: Boolean?,
    val membershipDataProvision: String?,
    val membershipApplicationId: String?,
    val membershipInfoRevision: Int?,
    val membershipInfoHash: String?,
    val accessApplication: ThreeEndAccessApplication?,
    val profileSetup: ThreeEndProfileSetup,
    val contactIntervalSeconds: Int? = null,
    val feedbackUnreadReplies: Int? = null,
    val flame2SeriesVersion: Int? = null,
    val awakeKlineVersion: Int? = null,
    val strongRuleSeriesVersion: Int? = null,
    val chongGlyphRevision: String? = null,
    val chongHeGlyphRevision: String? = null,
    val ganzhiGroupVisible: Boolean? = null,
    val flameBaseline: ThreeEndFlameBaseline.Value? = null
)
