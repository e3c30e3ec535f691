package com.zalvato.threeendapp.core

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide flag, starting false. It can be read and set from any thread without locking.
 */
private val GANZHI_FRAME_PACKED_UNSUPPORTED = AtomicBoolean(false)
