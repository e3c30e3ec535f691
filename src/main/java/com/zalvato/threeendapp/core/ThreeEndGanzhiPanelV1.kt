/*
 * Groups an application's info revision and hash with its user and dynamic ganzhi data.
 */
package com.zalvato.threeendapp.core

data class ThreeEndGanzhiPanelV1(
    val applicationId: String,
    val infoRevision: Int,
    val infoHash: String,
    val user: ThreeEndUserGanzhiV1,
    val dynamic: ThreeEndDynamicGanzhiV1
)
