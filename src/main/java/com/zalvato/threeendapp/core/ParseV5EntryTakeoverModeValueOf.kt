/*
 * Parses a takeover mode by its exact constant name. A mismatch throws IllegalArgumentException.
 */
package com.zalvato.threeendapp.core

import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.TakeoverMode

internal object ParseV5EntryTakeoverModeValueOf : (String) -> TakeoverMode by TakeoverMode::valueOf
