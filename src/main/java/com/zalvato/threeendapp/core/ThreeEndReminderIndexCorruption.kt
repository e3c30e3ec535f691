package com.zalvato.threeendapp.core

/** Thrown when the reminder index is found to be corrupt. */
class ThreeEndReminderIndexCorruption(reason: String, cause: Throwable? = null) : IllegalStateException(reason, cause)
