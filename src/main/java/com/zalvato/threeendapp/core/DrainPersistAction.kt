/*
 * Action with no arguments that, when run, writes the captured ledger into the captured
 * SharedPreferences through ThreeEndSu3DurableState.persist.
 */
package com.zalvato.threeendapp.core

import android.content.SharedPreferences

@Suppress("UNCHECKED_CAST")
internal class DrainPersistAction(
    private val preferences: SharedPreferences,
    private val ledger: ThreeEndSu3DurableState.Ledger
) : () -> Unit {
    override fun invoke() {
        ThreeEndSu3DurableState.persist(preferences, ledger)
    }
}
