/*
 * Each mode-based function passes its mode through normalizeMode first, so any unknown value acts
 * as MODE_ON. The authoritative flame is used outside MODE_OFF whenever the offline data marks the
 * flame active, and that choice selects the spark cap and frame pacing. Preview mode drives a
 * ten-second rise-and-fall size animation that fades out over its last 800 ms.
 */
package com.zalvato.threeendapp.ui.watchface.offlineflame;

/**
 * 纯数据策略：把离线火焰的模式、占比、预览节奏从 Android 渲染中剥离出来。
 */
final class OfflineFlameDisplayPolicy {
    static final int MODE_OFF = 0;
    static final float MAIN_GROUP_LEFT_INSET_DP = 9f;
    static final float MAIN_GROUP_SHIFT_DP = 29f;
    static final float RING_GLYPH_TEXT_SIZE_DP = 12f;
    static final float RING_GLYPH_CENTER_OFFSET_DP = 15f;
    static final float RING_LOWER_LEFT_VISUAL_SHIFT_DP = 1f;
    static final float MAIN_STATE_LABEL_TEXT_SIZE_DP = 12f;
    static final int MODE_PREVIEW = 1;
    static final int MODE_ON = 2;
    static final long PREVIEW_DURATION_MS = 10_000L;
    static final long PREVIEW_FADE_OUT_MS = 800L;
    static final float INSTRUCTION_TEXT_SIZE_DP = 12f;
    static final long AUTHORITATIVE_FRAME_INTERVAL_MS = 250L;
    static final int AUTHORITATIVE_SPARK_LIMIT = 8;
    static final int PREVIEW_SPARK_LIMIT = 12;

    private OfflineFlameDisplayPolicy() {
    }

    /**
     * Only 0, 1 and 2 pass through unchanged; values such as 7 or -1 become MODE_ON.
     */
    static int normalizeMode(int rawMode) {
        if (rawMode == MODE_OFF || rawMode == MODE_PREVIEW || rawMode == MODE_ON) return rawMode;
        return MODE_ON;
    }

    /**
     * Cycles OFF → PREVIEW → ON → OFF. An unknown value counts as ON and so moves to OFF.
     */
    static int nextMode(int currentMode) {
        switch (normalizeMode(currentMode)) {
            case MODE_OFF:
                return MODE_PREVIEW;
            case MODE_PREVIEW:
                return MODE_ON;
            case MODE_ON:
            default:
                return MODE_OFF;
        }
    }

    /**
     * A null or blank label takes the same one-character default as
     * OfflineFlame2Snapshot.flameDriverLabel before the fixed suffix is appended.
     */
    static String instruction(String driverLabel) {
        String label = driverLabel == null ? "" : driverLabel.trim();
        if (label.isEmpty()) label = "时";
        return label + "态值驱动火焰能量强度";
    }

    static float baselineForVisualCenter(float visualCenter, float ascent, float descent) {
        // Shifts the baseline by the mean of ascent and descent so the text's vertical extent
        // centers on visualCenter. With ascent -10 and descent 4, the baseline is visualCenter +
        // 3.
        return visualCenter - (ascent + descent) * 0.5f;
    }

    static boolean showFlameFoundation(float alpha) {
        // Alpha values at or below 0.01 count as invisible.
        return alpha > 0.01f;
    }

    /**
     * Canvas 渐变圆半径必须严格大于零；非有限或非正的输入统一收束到安全的最小半径。
     */
    static float positiveGradientRadius(float requestedRadius, float minimumRadius) {
        // A bad minimum is replaced by 0.01 first, so the result stays positive. Examples: (NaN,
        // 2) gives 2, (5, 2) gives 5, (1, 2) gives 2, and (3, 0) gives 3.
        float safeMinimum = Float.isNaN(minimumRadius)
                || Float.isInfinite(minimumRadius)
                || minimumRadius <= 0f
                ? 0.01f
                : minimumRadius;
        if (Float.isNaN(requestedRadius)
                || Float.isInfinite(requestedRadius)
                || requestedRadius <= 0f) {
            return safeMinimum;
        }
        return Math.max(requestedRadius, safeMinimum);
    }

    static float heatGlowRadius(float flameWidth, float flameHeight, float minimumRadius) {
        // Uses the larger of 76% of the width and 36% of the height: width 100 and height 300 give
        // max(76, 108) = 108.
        return positiveGradientRadius(
                Math.max(flameWidth * 0.76f, flameHeight * 0.36f),
                minimumRadius
        );
    }

    static int sparkLimit(boolean usesAuthoritativeFlame, int availableSparks) {
        // Negative counts clamp to 0, then the cap is 8 for the authoritative flame and 12
        // otherwise. So 20 available sparks give 8 or 12, and 5 give 5.
        int safeAvailable = Math.max(0, availableSparks);
        return usesAuthoritativeFlame
                ? Math.min(AUTHORITATIVE_SPARK_LIMIT, safeAvailable)
                : Math.min(PREVIEW_SPARK_LIMIT, safeAvailable);
    }

    static boolean usesVsyncFrameScheduling(boolean usesAuthoritativeFlame) {
        // Pairs with frameDelayMillis: the authoritative flame redraws on a fixed 250 ms delay
        // instead of vsync, while the preview flame uses vsync with zero delay.
        return !usesAuthoritativeFlame;
    }

    static long frameDelayMillis(boolean usesAuthoritativeFlame) {
        return usesAuthoritativeFlame ? AUTHORITATIVE_FRAME_INTERVAL_MS : 0L;
    }

    static boolean suppressesAuthoritativeFlame(
            long candidateEndAtMillis,
            long suppressedUntilMillis,
            long nowMillis
    ) {
        // True only while the candidate flame has not ended and its end equals the recorded
        // suppression end, so a flame with any other end time is shown. Example with now 1000 and
        // suppression end 5000: a candidate ending at 5000 gives true, one ending at 6000 gives
        // false, and once now reaches 5000 the result is false.
        return candidateEndAtMillis > nowMillis
                && candidateEndAtMillis == suppressedUntilMillis;
    }

    static boolean useAuthoritativeFlame(int mode, boolean offlineFlameActive) {
        // Any non-OFF mode, including unknown values, uses the authoritative flame whenever the
        // offline flame is active.
        return normalizeMode(mode) != MODE_OFF && offlineFlameActive;
    }

    static float heightScale(int mode) {
        // Both scales are 0 in OFF and 1 in PREVIEW and ON, so mode changes the size only when
        // switching to or from OFF.
        switch (normalizeMode(mode)) {
            case MODE_OFF:
                return 0f;
            case MODE_PREVIEW:
                return 1f;
            case MODE_ON:
            default:
                return 1f;
        }
    }

    static float widthScale(int mode) {
        // Uses the same mapping as heightScale.
        switch (normalizeMode(mode)) {
            case MODE_OFF:
                return 0f;
            case MODE_PREVIEW:
                return 1f;
            case MODE_ON:
            default:
                return 1f;
        }
    }

    static float previewProgress(long elapsedMillis) {
        // Clamps elapsed time to the 10 s preview, folds it into a rise over the first half and a
        // fall over the second, eases it, and maps the result to 0.12..1. Example: 2500 ms gives
        // raw 0.25, fold 0.5, smooth 0.5 and a result of 0.56. Both 0 and 10000 ms give 0.12, and
        // 5000 ms gives 1.
        float raw = Math.max(0f, Math.min(1f, elapsedMillis / (float) PREVIEW_DURATION_MS));
        float pingPong = raw <= 0.5f ? raw * 2f : (1f - raw) * 2f;
        // Smoothstep 缓动，避免预览突然开始和停止。
        float smooth = pingPong * pingPong * (3f - 2f * pingPong);
        return 0.12f + smooth * 0.88f;
    }

    static float previewAlpha(long elapsedMillis) {
        // Stays fully opaque until the last 800 ms of the preview, then eases down to 0 at 10 s;
        // negative elapsed time counts as 0. Example: 9600 ms leaves 400 ms, so raw is 0.5 and the
        // alpha is 0.5.
        long remaining = PREVIEW_DURATION_MS - Math.max(0L, elapsedMillis);
        if (remaining <= 0L) return 0f;
        if (remaining >= PREVIEW_FADE_OUT_MS) return 1f;
        float raw = remaining / (float) PREVIEW_FADE_OUT_MS;
        return raw * raw * (3f - 2f * raw);
    }

    static String modeLabel(int mode) {
        // Unknown modes get the ON label.
        switch (normalizeMode(mode)) {
            case MODE_OFF:
                return "关闭";
            case MODE_PREVIEW:
                return "10秒样式预览";
            case MODE_ON:
            default:
                return "开启";
        }
    }
}
