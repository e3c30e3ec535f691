/*
 * Parses a takeover mode by exact, case-sensitive name. Unknown names throw
 * IllegalArgumentException.
 */
package com.zalvato.threeendapp.core

import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.TakeoverMode

internal object ParseV3EntryTakeoverModeValueOf : (String) -> TakeoverMode by TakeoverMode::valueOf
