/*
 * Part of the three-end API stand-in (see ThreeEndStandInServer): the LocationAndFeedback routes.
 */
package com.zalvato.threeendapp.standin

internal fun ThreeEndStandInServer.installLocationAndFeedback() {
}
