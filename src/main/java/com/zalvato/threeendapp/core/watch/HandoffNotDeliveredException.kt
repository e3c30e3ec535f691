/*
 * An IOException subtype carrying only a message, for undelivered handoffs.
 */
package com.zalvato.threeendapp.core.watch

import java.io.IOException

class HandoffNotDeliveredException(message: String) : IOException(message)
