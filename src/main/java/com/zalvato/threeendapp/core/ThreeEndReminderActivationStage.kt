/*
 * Names the stages an activation record can be in, from prepared package through commit to
 * rollback.
 */
package com.zalvato.threeendapp.core

enum class ThreeEndReminderActivationStage {
    PREPARED_PACKAGE,
    PREPARED_INDEX,
    COMMITTING,
    COMMITTED,
    ROLLED_BACK_COMMITTED,
}
