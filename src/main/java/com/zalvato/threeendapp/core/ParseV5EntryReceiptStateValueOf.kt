/*
 * Parses a receipt state by exact, case-sensitive name. Unknown names throw
 * IllegalArgumentException.
 */
package com.zalvato.threeendapp.core

import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.ReceiptState

internal object ParseV5EntryReceiptStateValueOf : (String) -> ReceiptState by ReceiptState::valueOf
