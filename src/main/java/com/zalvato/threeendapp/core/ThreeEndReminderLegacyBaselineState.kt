/*
 * Names the four progress states a legacy baseline record can hold.
 */
package com.zalvato.threeendapp.core

enum class ThreeEndReminderLegacyBaselineState { CAPTURED, CANDIDATES_READY, V2_JOURNALED, COMMITTED }
