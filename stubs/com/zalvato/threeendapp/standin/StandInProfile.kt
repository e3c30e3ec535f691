/*
 * Part of the three-end API stand-in (see ThreeEndStandInServer): the Profile routes.
 */
package com.zalvato.threeendapp.standin

internal fun ThreeEndStandInServer.installProfile() {
}
