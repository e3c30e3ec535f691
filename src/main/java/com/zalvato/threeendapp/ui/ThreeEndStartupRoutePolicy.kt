/*
 * Maps three startup facts to a destination, checking the rules in order so that the first one
 * that matches wins.
 */
package com.zalvato.threeendapp.ui

object ThreeEndStartupRoutePolicy {
    fun decide(
        flame2Usable: Boolean,
        accessApproved: Boolean,
        profileSaved: Boolean
    ): ThreeEndStartupDestination {
        // For example, flame2Usable=true gives ENERGY even without access approval, while false,
        // approved and unsaved gives PROFILE.
        return when {
            flame2Usable -> ThreeEndStartupDestination.ENERGY
            !accessApproved -> ThreeEndStartupDestination.ACCOUNT
            profileSaved -> ThreeEndStartupDestination.ENERGY
            else -> ThreeEndStartupDestination.PROFILE
        }
    }
}
