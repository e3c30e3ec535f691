package com.zalvato.threeendapp.core

/**
 * What a validated client data package (with its binding) vouches for: whose package it is, the
 * information application it was built from, and the contract and schema it follows.
 */
data class ThreeEndAPackageAuthority(
    val userId: String,
    val applicationId: String,
    val informationNumber: String,
    val infoRevision: Int,
    val infoHash: String,
    val infoSchemaVersion: String,
    val infoSchemaHash: String,
    val contractVersion: String,
    val schemaHash: String,
    val dataVersion: String,
    val reminderContractVersion: String,
)
