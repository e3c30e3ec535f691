/*
 * Part of the three-end API stand-in (see ThreeEndStandInServer): the Su3 routes.
 */
package com.zalvato.threeendapp.standin

internal fun ThreeEndStandInServer.installSu3() {
}
