/*
 * Part of the three-end API stand-in (see ThreeEndStandInServer): the Reminders routes.
 */
package com.zalvato.threeendapp.standin

internal fun ThreeEndStandInServer.installReminders() {
}
