/*
 * Parses a takeover mode through the enum's valueOf. An unmatched name throws
 * IllegalArgumentException.
 */
package com.zalvato.threeendapp.core

import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.TakeoverMode

internal object ReceiptTakeoverModeValueOf : (String) -> TakeoverMode by TakeoverMode::valueOf
