/*
 * Immutable record of one joint analysis of a left and a right profile, with per-section columns
 * for each side, a pair section and a hash.
 */
package com.zalvato.threeendapp.core

data class ThreeEndJointAnalysisProjection(
    val standardId: String,
    val contractVersion: String,
    val analysisId: String,
    val requestId: String,
    val userId: String,
    val generatedAt: String,
    val left: ThreeEndJointProfileBinding,
    val right: ThreeEndJointProfileBinding,
    val sections: List<ThreeEndJointAnalysisSection>,
    val pairSection: ThreeEndJointPairSection,
    val contentHash: String,
)
