/*
 * Decides how long an offline batch counts as ready after its latest transfer over Wi-Fi or
 * Bluetooth. A batch must be complete, and a transfer stays fresh for RECENT_MILLIS (120 s).
 * Results are absolute end times in milliseconds, with 0 meaning not ready; showReadyDot turns
 * that into the indicator state.
 */
package com.zalvato.threeendapp.ui.watchface.offlineflame;

final class OfflineFlameConnectionPolicy {
    static final long RECENT_MILLIS = 120_000L;

    private OfflineFlameConnectionPolicy() {
    }

    static long readyUntil(
            boolean hasCompleteBatch,
            long wifiTransferredAt,
            long bluetoothTransferredAt,
            long nowMillis
    ) {
        if (!hasCompleteBatch) return 0L;
        // Takes the later of the two route windows; a route that is unset or stale contributes 0.
        return Math.max(
                routeUntil(wifiTransferredAt, nowMillis),
                routeUntil(bluetoothTransferredAt, nowMillis)
        );
    }

    static long bluetoothReadyUntil(
            boolean hasCompleteBatch,
            boolean bluetoothPreferenceEnabled,
            long bluetoothTransferredAt,
            long nowMillis
    ) {
        // Bluetooth-only variant that also requires the Bluetooth preference to be on.
        if (!hasCompleteBatch || !bluetoothPreferenceEnabled) return 0L;
        return routeUntil(bluetoothTransferredAt, nowMillis);
    }

    private static long routeUntil(long localTransferredAt, long nowMillis) {
        // Timestamps of 0 or less, in the future, or more than 120 s old give 0; exactly 120 s
        // still counts. Example: a transfer at 1_000_000 with now at 1_050_000 gives 1_120_000,
        // and now at 1_130_000 gives 0.
        if (localTransferredAt <= 0L
                || nowMillis < localTransferredAt
                || nowMillis - localTransferredAt > RECENT_MILLIS) {
            return 0L;
        }
        // Saturates at Long.MAX_VALUE instead of overflowing when the transfer time is within 120
        // s of the maximum.
        return localTransferredAt > Long.MAX_VALUE - RECENT_MILLIS
                ? Long.MAX_VALUE
                : localTransferredAt + RECENT_MILLIS;
    }

    static boolean showReadyDot(boolean offlineSelected, long readyUntil) {
        return offlineSelected && readyUntil > 0L;
    }
}
