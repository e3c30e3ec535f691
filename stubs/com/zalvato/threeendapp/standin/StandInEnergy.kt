/*
 * Part of the three-end API stand-in (see ThreeEndStandInServer): the Energy routes.
 */
package com.zalvato.threeendapp.standin

internal fun ThreeEndStandInServer.installEnergy() {
}
