/*
 * Keeps one shared set of callbacks, ignoring duplicates; publish calls each in turn, swallowing
 * its exceptions so later listeners still run.
 */
package com.zalvato.threeendapp.core

import java.util.concurrent.CopyOnWriteArraySet

internal object ThreeEndFlameLaneSignal {
  private val listeners = CopyOnWriteArraySet<() -> Unit>()

  fun addListener(listener: () -> Unit) {
    listeners.add(listener)
  }

  fun removeListener(listener: () -> Unit) {
    listeners.remove(listener)
  }

  fun publish() {
    listeners.forEach { listener ->
      runCatching(listener)
    }
  }
}
