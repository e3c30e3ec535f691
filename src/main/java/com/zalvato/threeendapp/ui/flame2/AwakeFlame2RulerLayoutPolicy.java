/*
 * Computes Canvas positions for the ruler: the title baseline, the axis top below it, and glyph
 * positions beside each marker circle. Every dp constant is scaled by the density the caller
 * passes in.
 */
package com.zalvato.threeendapp.ui.flame2;

/**
 * 掌指标尺的 Canvas 布局规则。
 *
 * <p>
 * 标题基线优先固定在顶部下方；空间不足时，由光环轴底边与标题 descent 共同限制其最低位置。
 * </p>
 */
public final class AwakeFlame2RulerLayoutPolicy {
    /** 标记圆外缘与字符之间的间距。 */
    public static final float GLYPH_GAP_DP = 6.0F;
    /** 标题与标尺轴之间的间距。 */
    public static final float HEADER_GAP_DP = 8.0F;
    /** 掌指标尺标签字号。 */
    public static final float LABEL_TEXT_SP = 10.0F;
    public static final float MARKER_RADIUS_DP = 15.0F;
    public static final float MARKER_STROKE_DP = 1.5F;
    /** 标题基线距顶部的首选距离。 */
    public static final float TITLE_BASELINE_FROM_TOP_DP = 24.0F;

    private AwakeFlame2RulerLayoutPolicy() {
    }

    public static float titleBaseline(
            float top,
            float axisBottom,
            float density,
            float titleDescent
    ) {
        float preferred = top + TITLE_BASELINE_FROM_TOP_DP * density;
        // Example with density 2, top 0, axisBottom 100 and descent 6: preferred is 48, latest is
        // 100 - 76 - 6 = 18, so the title sits at 18.
        float latest = axisBottom - 38F * density - titleDescent;
        // 底部空间不足时优先保证标题完全可见。
        return Math.min(preferred, latest);
    }

    public static float axisTop(float titleBaseline, float titleDescent, float density) {
        // Adds the title descent and an 8 dp gap, so the axis starts below the lowest pixel of the
        // title.
        return titleBaseline + titleDescent + HEADER_GAP_DP * density;
    }

    public static float glyphLeft(float markerCenterX, float density) {
        // 标记半径 + 半个描边宽度 + 字符间距。
        return (MARKER_RADIUS_DP + MARKER_STROKE_DP * 0.5F + GLYPH_GAP_DP) * density + markerCenterX;
    }

    public static float centeredGlyphBaseline(float markerCenterY, float ascent, float descent) {
        // Uses the same centering formula as OfflineFlameDisplayPolicy.baselineForVisualCenter.
        // With ascent -10 and descent 4, the baseline lands at markerCenterY + 3.
        return markerCenterY - (ascent + descent) * 0.5F;
    }
}
