/*
 * The three destinations ThreeEndStartupRoutePolicy.decide chooses among at startup.
 */
package com.zalvato.threeendapp.ui

enum class ThreeEndStartupDestination {
    ENERGY,
    ACCOUNT,
    PROFILE
}
