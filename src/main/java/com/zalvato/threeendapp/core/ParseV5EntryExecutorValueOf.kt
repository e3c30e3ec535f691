/*
 * Parses an executor through the enum's valueOf. A name not matching exactly throws
 * IllegalArgumentException.
 */
package com.zalvato.threeendapp.core

import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.Executor

internal object ParseV5EntryExecutorValueOf : (String) -> Executor by Executor::valueOf
