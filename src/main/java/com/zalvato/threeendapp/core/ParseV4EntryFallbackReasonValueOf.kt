/*
 * Parses a fallback reason by exact, case-sensitive name. Unknown names throw
 * IllegalArgumentException.
 */
package com.zalvato.threeendapp.core

import com.zalvato.threeendapp.core.ThreeEndSu3DurableState.FallbackReason

internal object ParseV4EntryFallbackReasonValueOf :
    (String) -> FallbackReason by FallbackReason::valueOf
