/*
 * Parses a fallback reason by its exact constant name. A mismatch throws IllegalArgumentException.
 */
package com.zalvato.threeendapp.core

import com.zalvato.threeendapp.core.ThreeEndSu3DurableState.FallbackReason

internal object ParseV5EntryFallbackReasonValueOf :
    (String) -> FallbackReason by FallbackReason::valueOf
