/*
 * Tracks which binding is being shown and what it shows: RESTORING, DATA or UNAVAILABLE. begin
 * switches the binding and resets it to RESTORING, and every other call must name the current
 * binding or fail with active_first_binding_mismatch. Each visible change bumps the generation, so
 * callers can compare generations to spot a newer publication. All public calls are synchronized
 * on the instance.
 */
package com.zalvato.threeendapp.core

class ThreeEndActiveFirstPublicationCoordinator {
    /**
     * Starts with a blank binding, so every call except begin fails until begin is given a
     * non-blank one.
     */
    private var current = ThreeEndActiveFirstPublication(
        binding = "",
        generation = 0L,
        state = ThreeEndActiveFirstVisibleState.RESTORING,
    )

    @Synchronized
    fun begin(binding: String): ThreeEndActiveFirstPublication {
        require(binding.isNotBlank()) { "active_first_binding_required" }
        // The same binding again keeps state and generation; a new one bumps the generation, e.g.
        // 3 to 4, and drops any DATA shown.
        if (current.binding != binding) {
            current = ThreeEndActiveFirstPublication(binding, current.generation + 1, ThreeEndActiveFirstVisibleState.RESTORING)
        }
        return current
    }

    @Synchronized
    fun publishData(binding: String): ThreeEndActiveFirstPublication {
        val active = requireBinding(binding)
        current = active.copy(generation = active.generation + 1L, state = ThreeEndActiveFirstVisibleState.DATA)
        return current
    }

    @Synchronized
    fun publishNotReady(binding: String, localRestoreComplete: Boolean): ThreeEndActiveFirstPublication {
        val active = requireBinding(binding)
        return when {
            // Shown data is never downgraded, and RESTORING is kept until local restore is
            // complete; neither case bumps the generation.
            active.state == ThreeEndActiveFirstVisibleState.DATA -> active
            !localRestoreComplete -> active
            else -> {
                current = active.copy(generation = active.generation + 1L, state = ThreeEndActiveFirstVisibleState.UNAVAILABLE)
                current
            }
        }
    }

    @Synchronized
    fun refreshStarted(binding: String): ThreeEndActiveFirstPublication = requireBinding(binding)

    @Synchronized
    fun invalidateAuthority(binding: String): ThreeEndActiveFirstPublication {
        val active = requireBinding(binding)
        current = active.copy(generation = active.generation + 1L, state = ThreeEndActiveFirstVisibleState.UNAVAILABLE)
        return current
    }

    @Synchronized
    fun snapshot(binding: String): ThreeEndActiveFirstPublication = requireBinding(binding)

    private fun requireBinding(binding: String): ThreeEndActiveFirstPublication {
        require(binding.isNotBlank() && current.binding == binding) { "active_first_binding_mismatch" }
        return current
    }
}
