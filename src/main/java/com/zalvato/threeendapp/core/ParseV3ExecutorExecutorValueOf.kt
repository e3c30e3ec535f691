/*
 * Parses an executor by its exact constant name. A mismatched name throws
 * IllegalArgumentException.
 */
package com.zalvato.threeendapp.core

import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.Executor

internal object ParseV3ExecutorExecutorValueOf : (String) -> Executor by Executor::valueOf
