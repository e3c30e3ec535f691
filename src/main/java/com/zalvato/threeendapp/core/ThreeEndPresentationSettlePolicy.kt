/*
 * Reports settled only when members exist, none matched and nothing is still owned.
 */
package com.zalvato.threeendapp.core

object ThreeEndPresentationSettlePolicy {
    fun alreadySettled(
        matched: Int,
        members: Int,
        stillOwned: Boolean
    ): Boolean = members > 0 && matched == 0 && !stillOwned
}
