/*
 * Parses an executor by exact, case-sensitive name. Unknown names throw IllegalArgumentException.
 */
package com.zalvato.threeendapp.core

import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.Executor

internal object ReceiptExecutorValueOf : (String) -> Executor by Executor::valueOf
