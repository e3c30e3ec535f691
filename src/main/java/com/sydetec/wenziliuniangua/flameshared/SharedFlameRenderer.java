/*
 * Draws an animated flame, a downward water column or a bare ember row, each anchored on a slider
 * arc that the Host rebuilds, plus a pool of drifting sparks. Each draw asks the host to rebuild
 * sliderPath, points pathMeasure at it and samples positions along its length. drawFlameRibbon
 * turns those anchors into noisy tapered outlines filled with cached gradients. The paints, paths,
 * rect, pathMeasure and point arrays are caller-supplied scratch reused by every call. Callers set
 * progress and viewWidth/viewHeight, and spark updates do nothing until both sizes are positive.
 */
package com.sydetec.wenziliuniangua.flameshared;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

public final class SharedFlameRenderer {

    /**
     * Callbacks into the owning view: one supplies the slider geometry and the other draws a glyph
     * on top of the rendered effect.
     */
    public interface Host {
        /**
         * Every caller sets pathMeasure to the sliderPath passed to the constructor right after
         * this call, so the host is expected to rebuild that same Path object for the given size.
         */
        void buildSlider(float width, float height);
        /**
         * Called last in every draw path, so the glyph sits above everything else the renderer
         * paints.
         */
        void drawChongGlyphAboveFlameBase(Canvas canvas, float centerX, float baseY, float time, float alpha);
    }

    /**
     * Number of slots in each gradient cache; once they are full, new color combinations overwrite
     * the oldest slot in round-robin order.
     */
    private static final int GRADIENT_CACHE_SIZE = 32;
    /**
     * Shared stop positions for both gradient kinds: start, a midpoint just before halfway, and
     * end.
     */
    private static final float[] GRADIENT_STOPS = {0f, 0.48f, 1f};

    /**
     * One pooled spark; slots are recycled by toggling active rather than reallocated. life and
     * age share the dt unit, and the remaining fields are randomized once in activateSpark and
     * only read while drawing.
     */
    static final class Spark {
        boolean active;
        float life;
        float age;
        float startX;
        float startY;
        float drift;
        float sway;
        float phase;
        float frequency;
        float baseRadius;
        float warmth;
    }

    private final Host host;

    private final float density;

    /**
     * Points per ribbon edge; drawFlameRibbon divides by FLAME_SAMPLES - 1, so at least two
     * samples are needed.
     */
    private final int FLAME_SAMPLES;
    private final float[] contourLeft;
    private final float[] contourRight;
    private final float[] contourY;

    /**
     * Fixed-size pool; its length caps both seeding and spawning.
     */
    private final Spark[] sparks;

    private final Paint paint;
    private final Paint particlePaint;
    private final Path path;
    private final Path sliderPath;
    private final RectF rect;
    private final PathMeasure pathMeasure;
    private final float[] sliderPos;
    private final float[] sliderCenter;
    private final float[] sliderTangent;

    /**
     * Xorshift state with a fixed seed, so every renderer instance produces the same random
     * sequence.
     */
    private int randomState = 123930401;
    /**
     * Reused for every gradient placement; each draw resets it with setScale before use.
     */
    private final Matrix shaderMatrix = new Matrix();

    /**
     * Parallel arrays: ribbonKeys[i] holds the three colors that produced ribbonGradients[i].
     */
    private final int[][] ribbonKeys = new int[GRADIENT_CACHE_SIZE][];
    private final LinearGradient[] ribbonGradients =
            new LinearGradient[GRADIENT_CACHE_SIZE];
    /**
     * Next slot to overwrite on a cache miss.
     */
    private int ribbonNext = 0;

    private final int[][] heatKeys = new int[GRADIENT_CACHE_SIZE][];
    private final RadialGradient[] heatGradients =
            new RadialGradient[GRADIENT_CACHE_SIZE];
    private int heatNext = 0;

    /**
     * Expected in [0, 1]; drives flame size, spark counts and glow strength, usually through
     * energy = progress^0.72.
     */
    public float progress;
    /**
     * Fractional spawn credit carried between updateSparks calls; each whole unit may spawn one
     * spark.
     */
    public float sparkSpawnAccumulator = 0f;
    public float viewWidth = 0f;
    public float viewHeight = 0f;

    /**
     * Vertical sign for ribbons: -1 grows them upward from the base, +1 makes them hang downward
     * (water).
     */
    private float ribbonDirection = -1f;

    /**
     * Takes ownership of none of the drawing objects: they are shared with the host, which must
     * fill sliderPath in buildSlider.
     */
    public SharedFlameRenderer(Host host, float density,
                               int flameSamples, int maxSparks,
                               Paint paint, Paint particlePaint,
                               Path path, Path sliderPath, RectF rect,
                               PathMeasure pathMeasure,
                               float[] sliderPos, float[] sliderCenter,
                               float[] sliderTangent) {
        this.host = host;
        this.density = density;

        this.FLAME_SAMPLES = flameSamples;
        this.contourLeft = new float[FLAME_SAMPLES];
        this.contourRight = new float[FLAME_SAMPLES];
        this.contourY = new float[FLAME_SAMPLES];

        // Every slot is pre-allocated so spawning never allocates during animation.
        this.sparks = new Spark[maxSparks];
        for (int i = 0; i < sparks.length; i++) {
            sparks[i] = new Spark();
        }

        this.paint = paint;
        this.particlePaint = particlePaint;
        this.path = path;
        this.sliderPath = sliderPath;
        this.rect = rect;
        this.pathMeasure = pathMeasure;
        this.sliderPos = sliderPos;
        this.sliderCenter = sliderCenter;
        this.sliderTangent = sliderTangent;
    }

    /**
     * Converts density-independent units to pixels, e.g. dp(8) at density 2.5 gives 20 px.
     */
    private float dp(float v) {
        return v * density;
    }

    // 1：水，2：余烬，其余：火焰
    public void drawShape(int shape, Canvas canvas, float width, float height,
                          float time, float alpha) {
        if (shape == 1) {
            drawWater(canvas, width, height, time, alpha);
        } else if (shape == 2) {
            drawEmber(canvas, width, height, time, alpha);
        } else {
            drawFlame(canvas, width, height, time, alpha);
        }
    }

    /**
     * Relies on drawArcEmberBase leaving pathMeasure set to the fresh slider path, so the midpoint
     * lookup below needs no setPath of its own.
     */
    private void drawEmber(Canvas canvas, float width, float height,
                           float time, float alpha) {
        drawArcEmberBase(canvas, width, height, time, alpha);
        pathMeasure.getPosTan(pathMeasure.getLength() * 0.5f,
                sliderCenter, sliderTangent);
        host.drawChongGlyphAboveFlameBase(canvas, sliderCenter[0],
                sliderCenter[1] - dp(1.2f), time, alpha);
    }

    /**
     * Same sizing rules as drawFlame, but the ribbons hang below the arc and droplets fall toward
     * the bottom margin.
     */
    private void drawWater(Canvas canvas, float width, float height,
                           float time, float alpha) {
        host.buildSlider(width, height);
        pathMeasure.setPath(sliderPath, false);
        float length = pathMeasure.getLength();
        pathMeasure.getPosTan(length * 0.5f, sliderCenter, sliderTangent);

        float energy = (float) Math.pow(progress, 0.72f);
        float centerX = sliderCenter[0];
        float waterBase = sliderCenter[1] + dp(1.2f);
        // The outer max wins: the rise is at least dp(138) even when the view is short. For
        // example, density 1, height 800 and waterBase 600 give min(376, 514) = 376.
        float maxRise = Math.max(dp(138f),
                Math.min(height * 0.47f, waterBase - dp(86f)));
        float targetHeight = dp(64f)
                + (maxRise - dp(64f)) * energy;
        // Fraction of full height reached at the current energy; with the numbers above, energy 0
        // gives 64 / 376 ≈ 0.17.
        float heightScale = targetHeight / maxRise;
        float waterBottom = height - dp(70f);
        // The water column is sized from the space between the arc and the bottom margin, then
        // shrunk by the same ratio as the flame would be.
        float waterHeight = Math.max(dp(20f), waterBottom - waterBase - dp(12f))
                * heightScale;
        float waterWidth = width * (0.28f + energy * 0.34f);

        int outer = Color.argb(190, 12, 62, 190);
        int mid = Color.argb(150, 48, 138, 250);
        int inner = Color.argb(150, 158, 220, 255);

        canvas.save();
        // Clips from just above the arc down to the bottom margin, so downward ribbons and
        // droplets cannot spill elsewhere.
        canvas.clipRect(0f, waterBase - dp(8f), width, waterBottom);
        // 水流向下延伸
        ribbonDirection = 1f;
        // The finally block restores the upward direction even if drawing throws, because
        // drawFlame and drawDetachedWisps rely on -1.
        try {
            int bedCount = 19;
            // Anchors spread wider with energy: energy 0 covers 0.35 to 0.65 of the arc length,
            // energy 1 covers 0.09 to 0.91.
            float bedSpread = 0.30f + energy * 0.52f;
            for (int i = 0; i < bedCount; i++) {
                float t = i / (float) (bedCount - 1);
                float anchorProgress = 0.5f - bedSpread * 0.5f + bedSpread * t;
                anchorProgress = Math.max(0.04f,
                        Math.min(0.96f, anchorProgress));
                pathMeasure.getPosTan(length * anchorProgress,
                        sliderPos, sliderTangent);
                // center is 1 for the middle ribbon (i = 9) and 0 at both ends, which makes the
                // row tallest in the middle.
                float center = 1f - Math.abs(t - 0.5f) * 2f;
                float lick = 0.90f + (float) Math.sin(
                        time * 1.1f + i * 1.77f) * 0.10f;
                // The height factor runs from 0.11 at the ends to 0.57 in the middle, and the sine
                // lick varies it by ±10%.
                float h = waterHeight
                        * (0.11f + 0.46f * (float) Math.pow(center, 1.55f))
                        * lick;
                float w = width * (0.030f + 0.022f * center)
                        * (0.72f + energy * 0.48f);
                drawFlameRibbon(canvas, sliderPos[0],
                        sliderPos[1] + dp(1.4f), h, w, time,
                        760 + i * 17, 0.62f, 0.90f,
                        outer, mid, inner, alpha);
            }

            int lobes = 5;
            for (int i = 0; i < lobes; i++) {
                float t = i / (float) (lobes - 1);
                float offset = t - 0.5f;
                // Offsets are -0.5, -0.25, 0, 0.25 and 0.5, so center runs from 0.225 at the ends
                // to 1; the max(0f, …) never clips here.
                float center = 1f - Math.abs(offset) * 1.55f;
                float h = waterHeight * (0.46f
                        + 0.44f * Math.max(0f, center));
                float x = centerX + offset * waterWidth * 0.30f;
                float w = waterWidth * (0.12f
                        + 0.045f * Math.max(0f, center));
                drawFlameRibbon(canvas, x, waterBase, h, w, time,
                        160 + i * 17, 0.70f, 0.80f,
                        outer, mid, inner, alpha);
            }
            // A single central ribbon at the full water height, drawn last so it lies on top of
            // the lobes.
            drawFlameRibbon(canvas, centerX, waterBase, waterHeight,
                    waterWidth * 0.22f, time, 17, 0.54f, 0.70f,
                    outer, mid, inner, alpha);
        } finally {
            ribbonDirection = -1f;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        for (int i = 0; i < 3; i++) {
            // Each of the three droplets cycles its own phase p over [0, 1), offset by 0.37 per
            // droplet so they do not fall together.
            float p = (time * 0.55f + i * 0.37f) % 1f;
            float startY = waterBase
                    + waterHeight * (i == 1 ? 1.0f : 0.68f);
            // Quadratic easing makes a droplet accelerate from its start height down to
            // waterBottom as p goes to 1.
            float y = startY + (waterBottom - startY) * p * p;
            float x = centerX + (i - 1) * waterWidth * 0.15f;
            float radius = dp(1.5f + (1f - p) * 0.7f);
            float a = alpha * (1f - p * 0.80f);
            paint.setColor(scaleAlpha(Color.argb(230, 70, 150, 255), a));
            // Teardrop shape: a triangle pointing up sits on top of a circle of the same radius.
            path.reset();
            path.moveTo(x, y - radius * 2.4f);
            path.lineTo(x + radius * 0.9f, y - radius * 0.3f);
            path.lineTo(x - radius * 0.9f, y - radius * 0.3f);
            path.close();
            canvas.drawPath(path, paint);
            canvas.drawCircle(x, y, radius, paint);
        }
        canvas.restore();

        // The glyph is placed at the flame base line above the arc, not at waterBase below it.
        host.drawChongGlyphAboveFlameBase(canvas, centerX,
                sliderCenter[1] - dp(1.2f), time, alpha);
    }

    // ======== 颜色梯度缓存：复用 LinearGradient/RadialGradient 对象 ========

    private LinearGradient cachedRibbonGradient(int colorTop, int colorMid,
                                                int colorBase) {
        // Linear search by color triple. The colors already include the scaled alpha, so a fading
        // alpha produces new keys and evicts older entries.
        for (int i = 0; i < GRADIENT_CACHE_SIZE; i++) {
            int[] key = ribbonKeys[i];
            if (key != null && key[0] == colorTop
                    && key[1] == colorMid && key[2] == colorBase) {
                return ribbonGradients[i];
            }
        }
        // Cache miss: the new gradient replaces whatever occupied the next round-robin slot.
        int slot = ribbonNext;
        ribbonNext = (ribbonNext + 1) % GRADIENT_CACHE_SIZE;
        int[] colors = new int[]{colorTop, colorMid, colorBase};
        ribbonKeys[slot] = colors;
        // Built as a unit-height vertical gradient from y = 0 to y = 1; each user maps it onto
        // real coordinates with setLocalMatrix before drawing.
        ribbonGradients[slot] = new LinearGradient(0, 0, 0, 1,
                colors, GRADIENT_STOPS, Shader.TileMode.CLAMP);
        return ribbonGradients[slot];
    }

    /**
     * Same round-robin cache as the ribbon one, keyed by the inner and mid colors only.
     */
    private RadialGradient cachedHeatGradient(int innerColor, int midColor) {
        for (int i = 0; i < GRADIENT_CACHE_SIZE; i++) {
            int[] key = heatKeys[i];
            if (key != null && key[0] == innerColor
                    && key[1] == midColor) {
                return heatGradients[i];
            }
        }
        int slot = heatNext;
        heatNext = (heatNext + 1) % GRADIENT_CACHE_SIZE;
        // The outer color 0 is fully transparent, so the glow fades out at the rim.
        int[] colors = new int[]{innerColor, midColor, 0};
        heatKeys[slot] = colors;
        // A unit-radius gradient at the origin; drawHeatGlow scales and moves it with the local
        // matrix.
        heatGradients[slot] = new RadialGradient(0, 0, 1, colors,
                GRADIENT_STOPS, Shader.TileMode.CLAMP);
        return heatGradients[slot];
    }

    /**
     * Resetting the accumulator stops leftover credit from spawning a burst on the next update.
     */
    public void clearSparks() {
        sparkSpawnAccumulator = 0f;
        for (Spark spark : sparks) {
            spark.active = false;
        }
    }

    /**
     * Paints back to front: heat glow, back sparks, ember row, wide dim ribbon, a bed of 19 small
     * ribbons along the arc, five main tongues, a bright core, detached wisps, front sparks, then
     * the host glyph.
     */
    public void drawFlame(Canvas canvas, float width, float height,
                          float time, float alpha) {
        host.buildSlider(width, height);
        pathMeasure.setPath(sliderPath, false);
        float length = pathMeasure.getLength();
        pathMeasure.getPosTan(length * 0.5f, sliderCenter, sliderTangent);

        float energy = (float) Math.pow(progress, 0.72f);
        float centerX = sliderCenter[0];
        float flameBase = sliderCenter[1] - dp(1.2f);
        // maxRise is bounded by 47% of the height and by the room above the base, but never drops
        // below dp(138).
        float maxRise = Math.min(
                height * 0.47f,
                flameBase - dp(86f));
        maxRise = Math.max(dp(138f), maxRise);
        float flameHeight = dp(64f)
                + (maxRise - dp(64f)) * energy;
        float flameWidth = width * (0.28f + energy * 0.34f);
        // fbm stays within [-1, 1], so sway stays within about 0.962 to 1.038 of the base height.
        float sway = 1f + (float) Math.sin(time * 1.18f) * 0.022f
                + fbm(time * 0.38f, 31) * 0.016f;

        canvas.save();
        // Keeps everything between a top margin of dp(84) and a bottom margin of dp(70).
        canvas.clipRect(0f, dp(84f), width, height - dp(70f));

        // The glow is drawn first so every later layer covers it.
        drawHeatGlow(canvas, centerX, flameBase, flameWidth, flameHeight, alpha);
        drawSparks(canvas, width, height, alpha, false);
        drawArcEmberBase(canvas, width, height, time, alpha);

        // Tall, wide, mostly translucent back layer; its near-transparent tip color lets the top
        // fade out.
        drawFlameRibbon(canvas, centerX, flameBase, flameHeight * sway,
                flameWidth * 0.34f, time, 17, 0.54f, 1.04f,
                Color.argb(5, 255, 116, 42),
                Color.argb(105, 248, 62, 18),
                Color.argb(150, 151, 11, 9), alpha);

        // 沿滑杆弧线铺开一排低矮火苗，中间高、两侧矮，向上逐渐变细。
        int bedCount = 19;
        float bedSpread = 0.30f + energy * 0.52f;
        float bedStart = 0.5f - bedSpread * 0.5f;
        for (int i = 0; i < bedCount; i++) {
            float t = i / (float) (bedCount - 1);
            float anchorInterval = bedStart + bedSpread * t;
            // Clamping keeps anchors off the very ends of the arc.
            anchorInterval = Math.max(0.04f, Math.min(0.96f, anchorInterval));
            pathMeasure.getPosTan(length * anchorInterval, sliderPos, sliderTangent);
            float center = 1f - Math.abs(t - 0.5f) * 2f;
            // Each bed ribbon gets a slightly different sine speed and its own fbm seed, so
            // neighbours do not flicker in step.
            float lick = 0.88f + (float) Math.sin(time * (1.18f + i * .013f) + i * 1.77f) * 0.12f
                    + fbm(time * 0.45f + i * 0.27f, i + 720) * 0.06f;
            float h = flameHeight * lick
                    * (0.11f + 0.46f * (float) Math.pow(center, 1.55f));
            float w = width * (0.030f + center * 0.022f)
                    * (0.72f + energy * 0.48f);
            float x = sliderPos[0];
            float y = sliderPos[1] - dp(1.4f);
            drawFlameRibbon(canvas, x, y, h, w, time, 760 + i * 17,
                    0.82f + i * .017f, 1.28f,
                    Color.argb(4, 255, 155, 59),
                    Color.argb(112, 255, 78, 20),
                    Color.argb(152, 191, 25, 11), alpha);
        }

        // 中层几条主火舌。
        int lobes = 5;
        for (int i = 0; i < lobes; i++) {
            float t = i / (float) (lobes - 1);
            float offset = t - 0.5f;
            // Same center weighting as the water lobes: 0.225 at the outer tongues and 1 in the
            // middle.
            float center = 1f - Math.abs(offset) * 1.55f;
            float h = flameHeight * (0.46f + 0.44f * Math.max(0f, center));
            float x = centerX + offset * flameWidth * 0.30f
                    + fbm(time * 0.39f + i, i + 150) * flameWidth * 0.018f;
            float w = flameWidth * (0.120f + 0.045f * Math.max(0f, center));
            drawFlameRibbon(canvas, x, flameBase, h, w, time, 160 + i * 17,
                    0.93f + i * .035f, 1.34f,
                    Color.argb(8, 255, 177, 74),
                    Color.argb(128, 255, 104, 28),
                    Color.argb(165, 228, 42, 13), alpha);
        }

        // Short, narrow, pale core drawn over the tongues at 42% of the flame height.
        drawFlameRibbon(canvas, centerX, flameBase, flameHeight * 0.42f,
                flameWidth * 0.14f, time, 307, 1.28f, 0.92f,
                Color.argb(7, 255, 236, 173),
                Color.argb(132, 255, 197, 102),
                Color.argb(174, 255, 143, 47), alpha);

        // The wisps appear only once progress reaches 0.18.
        drawDetachedWisps(canvas, centerX, flameBase, flameWidth, flameHeight,
                time, alpha);
        // Second spark pass with localized true draws the odd-indexed sparks in front of the
        // flame.
        drawSparks(canvas, width, height, alpha, true);

        host.drawChongGlyphAboveFlameBase(canvas, centerX, flameBase, time, alpha);
        canvas.restore();
    }

    /**
     * Fills a circle centered dp(8) above the base with a radial fade sized to the flame.
     */
    private void drawHeatGlow(Canvas canvas, float centerX, float baseY,
                              float flameWidth, float flameHeight,
                              float alpha) {
        // The radius follows whichever is larger, the flame width or its height.
        float glowRadius = Math.max(flameWidth * 0.76f, flameHeight * 0.36f);
        paint.setStyle(Paint.Style.FILL);
        // At progress 0 and alpha 1 the alphas are 32 inner and 16 outer; at progress 1 they are
        // 86 and 38.
        int innerAlpha = (int) ((32f + progress * 54f) * alpha);
        int outerAlpha = (int) ((16f + progress * 22f) * alpha);
        RadialGradient gradient = cachedHeatGradient(
                Color.argb(innerAlpha, 255, 65, 15),
                Color.argb(outerAlpha, 196, 16, 11));
        // Scale first, then translate, so the unit gradient lines up with the circle drawn below.
        shaderMatrix.setScale(glowRadius, glowRadius);
        shaderMatrix.postTranslate(centerX, baseY - dp(8f));
        gradient.setLocalMatrix(shaderMatrix);
        paint.setShader(gradient);
        canvas.drawCircle(centerX, baseY - dp(8f), glowRadius, paint);
        paint.setShader(null);
    }

    /**
     * Rebuilds the slider itself, which lets drawEmber call it without a prior drawFlame.
     */
    private void drawArcEmberBase(Canvas canvas, float width, float height,
                                  float time, float alpha) {
        host.buildSlider(width, height);
        pathMeasure.setPath(sliderPath, false);
        float length = pathMeasure.getLength();
        int points = 31;
        float energy = (float) Math.pow(progress, 0.72f);
        // A slightly wider spread and narrower clamp than the flame bed, so embers reach past the
        // outermost ribbons.
        float bedSpread = 0.30f + energy * 0.55f;
        float bedStart = 0.5f - bedSpread * 0.5f;

        for (int i = 0; i < points; i++) {
            float t = i / (float) (points - 1);
            float anchorInterval = bedStart + bedSpread * t;
            anchorInterval = Math.max(0.02f, Math.min(0.98f, anchorInterval));
            pathMeasure.getPosTan(length * anchorInterval, sliderPos, sliderTangent);
            float center = 1f - Math.abs(t - 0.5f) * 2f;
            // pulse swings between 0.34 and 1.0 and scales both size and alpha.
            float pulse = 0.67f + (float) Math.sin(time * (1.25f + i * .008f) + i * 0.91f) * 0.33f;
            // With pulse 1 and energy 1, radius is dp(3.4) × 1.2 = dp(4.08).
            float radius = dp(1.1f + pulse * 2.3f) * (0.55f + energy * 0.65f);
            paint.setColor(Color.argb((int) (44 * alpha * pulse), 255, 52, 13));
            // Wide faint halo at 2.6 times the radius, drawn before the solid core.
            canvas.drawCircle(sliderPos[0], sliderPos[1] - dp(2.0f), radius * 2.6f, paint);
            // The core is dimmer toward the ends of the row, and its green steps through 104, 122,
            // 140 and 158 in a repeating cycle of four.
            paint.setColor(Color.argb((int) (160 * alpha * pulse * (0.55f + 0.45f * center)), 255, 104 + (i % 4) * 18, 22));
            canvas.drawCircle(sliderPos[0], sliderPos[1] - dp(2.0f), radius, paint);
        }
    }

    /**
     * Computes left and right edge points from base (ratio 0) to tip (ratio 1) into the shared
     * contour arrays, smooths them into one closed path, and fills it with a gradient running from
     * tip to root. The same seed always yields the same noise pattern for a given time.
     */
    private void drawFlameRibbon(Canvas canvas, float centerX, float baseY,
                                 float height, float width,
                                 float time, int seed, float speed,
                                 float turbulence, int tipColor, int midColor,
                                 int rootColor, float alpha) {
        // With ribbonDirection -1 the tip is above the base, and with +1 below it.
        float tipY = baseY + ribbonDirection * height;
        int samples = FLAME_SAMPLES;
        for (int i = 0; i < samples; i++) {
            // ratio is 0 at the base and 1 at the tip.
            float ratio = i / (float) (samples - 1);
            float y = baseY + ribbonDirection * height * ratio;
            // Width goes to zero at the tip; the 0.62 exponent keeps the body full for most of its
            // length.
            float taper = (float) Math.pow(Math.max(0f, 1f - ratio), 0.62f);
            // Bulges the middle: the factor is 0.72 at both ends and 1.0 at ratio 0.5.
            float breakingBody = 0.72f + 0.28f * (float) Math.sin(ratio * Math.PI);
            float ribbonHalf = width * 0.5f * taper * breakingBody;
            float tipAmount = (float) Math.pow(ratio, 1.52f);
            // The center wanders more toward the tip: the factor goes from 0.012 at the base to
            // 0.117 at the tip.
            float centerNoise = fbm(ratio * 3.15f - time * speed + seed * 0.037f, seed);
            float slowSway = (float) Math.sin(time * 0.48f + seed * 0.41f)
                    * width * 0.045f * (float) Math.pow(ratio, 1.24f);
            float centerOffset = centerNoise
                    * width * turbulence * (0.012f + 0.105f * tipAmount)
                    + slowSway;
            float leftNoise = fbm(ratio * 8.30f + time * speed * 1.36f + seed * 0.19f, seed + 17);
            float rightNoise = fbm(ratio * 8.90f - time * speed * 1.18f + seed * .23f, seed + 43);
            // Edge jitter also grows along the ribbon, from 1.8% of the half-width at the base to
            // 18.8% at the tip.
            float edgeNoise = (0.018f + ratio * 0.17f);
            float left = centerX + centerOffset - ribbonHalf + leftNoise * ribbonHalf * edgeNoise;
            float right = centerX + centerOffset + ribbonHalf + rightNoise * ribbonHalf * edgeNoise;
            // The last sample collapses both edges to a single jittered point, giving a sharp tip.
            if (i == samples - 1) {
                float tipX = centerX + centerOffset + fbm(time * speed * .84f, seed + 71) * width * 0.03f;
                left = tipX;
                right = tipX;
            }
            contourLeft[i] = left;
            contourRight[i] = right;
            contourY[i] = y;
        }

        // The left edge is walked base to tip with quadratic curves whose end points are segment
        // midpoints, which rounds the corners between samples.
        path.reset();
        path.moveTo(contourLeft[0], contourY[0]);
        for (int i = 1; i < samples - 1; i++) {
            float midX = (contourLeft[i] + contourLeft[i + 1]) * 0.5f;
            float midY = (contourY[i] + contourY[i + 1]) * 0.5f;
            path.quadTo(contourLeft[i], contourY[i], midX, midY);
        }
        path.lineTo(contourLeft[samples - 1], contourY[samples - 1]);
        // The right edge is then walked tip to base the same way, closing the outline back at the
        // base.
        for (int i = samples - 2; i > 0; i--) {
            float midX = (contourRight[i] + contourRight[i - 1]) * 0.5f;
            float midY = (contourY[i] + contourY[i - 1]) * 0.5f;
            path.quadTo(contourRight[i], contourY[i], midX, midY);
        }
        path.lineTo(contourRight[0], contourY[0]);
        path.close();

        paint.setStyle(Paint.Style.FILL);
        LinearGradient gradient = cachedRibbonGradient(
                scaleAlpha(tipColor, alpha),
                scaleAlpha(midColor, alpha),
                scaleAlpha(rootColor, alpha));
        // Maps gradient position 0 to tipY and 1 to baseY, so the tip color always sits at the
        // tip. When the ribbon hangs downward the scale is negative and the mapping still holds.
        shaderMatrix.setScale(1f, baseY - tipY);
        shaderMatrix.postTranslate(0f, tipY);
        gradient.setLocalMatrix(shaderMatrix);
        paint.setShader(gradient);
        canvas.drawPath(path, paint);
        paint.setShader(null);
    }

    /**
     * Small ribbons above the flame that rise, shrink and fade on their own cycle.
     */
    private void drawDetachedWisps(Canvas canvas, float centerX, float baseY,
                                   float flameWidth, float flameHeight,
                                   float time, float alpha) {
        if (progress < 0.18f) {
            return;
        }
        // count runs from 3 at progress 0.18 to 5 at progress 1.
        int count = 2 + Math.round(progress * 3f);
        for (int i = 0; i < count; i++) {
            // Each wisp has its own speed and offset; life = sin(phase × π) fades it in and out,
            // and wisps near either end of the cycle are skipped.
            float phase = ((time * (0.18f + i * 0.018f) + i * 0.271f)) % 1f;
            float life = (float) Math.sin(phase * Math.PI);
            if (life <= 0.05f) {
                continue;
            }
            float sideRatio = count == 1 ? 0f : (i / (float) (count - 1) - 0.5f);
            // Wisps rise from 58% to 93% of the flame height and spread sideways as they go.
            float y = baseY - flameHeight * (0.58f + phase * 0.35f);
            float x = centerX + sideRatio * flameWidth * (0.30f + phase * 0.24f)
                    + fbm(time * 0.63f + i, i + 620) * flameWidth * 0.06f;
            float localHeight = flameHeight * (0.045f + (1f - phase) * 0.055f);
            float localWidth = flameWidth * (0.036f + (1f - phase) * 0.035f);
            float wispAlpha = alpha * life * (1f - phase * 0.48f);
            drawFlameRibbon(canvas, x, y, localHeight, localWidth,
                    time, 700 + i * 23, 1.32f, 1.52f,
                    Color.argb(0, 255, 105, 25),
                    Color.argb(78, 244, 52, 16),
                    Color.argb(96, 156, 12, 10), wispAlpha);
        }
    }

    /**
     * At progress 0 the target is 7 sparks spawned at 2.2 per unit of dt; at progress 1 it is 50
     * at 17.7.
     */
    public void updateSparks(float dt) {
        if (viewWidth <= 0f || viewHeight <= 0f) {
            return;
        }
        // The target is capped in practice by the pool size, since findInactiveSpark searches only
        // the pool.
        int target = 7 + Math.round(progress * 43f);
        float spawnRate = 2.2f + 15.5f * progress;
        updateSparks(dt, target, spawnRate, sparks.length);
    }

    /**
     * Ages every active spark, retires those past their life, then spends whole units of spawn
     * credit while the active count is below target.
     */
    public void updateSparks(float dt, int target, float spawnRate, int maxActive) {
        if (viewWidth <= 0f || viewHeight <= 0f) {
            return;
        }
        int active = 0;
        for (Spark spark : sparks) {
            if (!spark.active) {
                continue;
            }
            // Sparks retire as soon as age reaches life, before any spawning.
            spark.age += dt;
            if (spark.age >= spark.life) {
                spark.active = false;
            } else {
                active++;
            }
        }

        int limit = target;
        // Example: dt 0.016 at rate 17.7 adds about 0.28, so one spark spawns roughly every fourth
        // call. Credit is not spent once the target is reached, so several sparks can spawn in one
        // call after others expire.
        sparkSpawnAccumulator += dt * spawnRate;
        while (sparkSpawnAccumulator >= 1f && active < limit) {
            Spark spark = findInactiveSpark(maxActive);
            if (spark == null) {
                break;
            }
            activateSpark(spark, false);
            sparkSpawnAccumulator -= 1f;
            active++;
        }
    }

    /**
     * Seeds between 7 sparks at progress 0 and 42 at progress 1.
     */
    public void seedSparkField(boolean exterior) {
        int initialCount = 7 + Math.round(progress * 35f);
        seedSparkField(exterior, initialCount);
    }

    /**
     * Replaces the whole field: everything is deactivated, then the first initialCount slots are
     * activated.
     */
    public void seedSparkField(boolean exterior, int initialCount) {
        if (viewWidth <= 0f || viewHeight <= 0f) {
            return;
        }
        for (Spark spark : sparks) {
            spark.active = false;
        }
        // Never seeds more sparks than the pool holds.
        int count = Math.min(sparks.length, initialCount);
        for (int i = 0; i < count; i++) {
            activateSpark(sparks[i], exterior);
        }
        sparkSpawnAccumulator = 0f;
    }

    /**
     * Returns the lowest-index free slot within the first maxActive slots, or null when all of
     * them are busy.
     */
    private Spark findInactiveSpark(int maxActive) {
        int limit = Math.min(maxActive, sparks.length);
        for (int i = 0; i < limit; i++) {
            if (!sparks[i].active) {
                return sparks[i];
            }
        }
        return null;
    }

    /**
     * Repoints the shared pathMeasure at a freshly built slider, so calling it between draws
     * changes what pathMeasure holds.
     */
    private void activateSpark(Spark spark, boolean ambientSeed) {
        float energy = (float) Math.pow(progress, 0.72f);

        host.buildSlider(viewWidth, viewHeight);
        pathMeasure.setPath(sliderPath, false);
        float sliderLength = pathMeasure.getLength();
        float spread = 0.20f + energy * 0.58f;
        // The difference of two uniform draws has a triangular distribution, so sparks cluster
        // near the middle of the arc; spread widens from 0.20 to 0.78 with energy.
        float sampleProgress = 0.5f + (random01() - random01()) * spread * 0.5f;
        sampleProgress = Math.max(0.04f, Math.min(0.96f, sampleProgress));
        pathMeasure.getPosTan(sliderLength * sampleProgress, sliderPos, sliderTangent);

        spark.active = true;
        // A lifetime between 4.4 and 9.6 dt units.
        spark.life = 4.4f + random01() * 5.2f;
        // Ambient seeding starts a spark partway through its life, up to 92%, so a freshly seeded
        // field already looks mid-flight.
        spark.age = ambientSeed ? random01() * spark.life * 0.92f : 0f;
        spark.startX = sliderPos[0];
        spark.startY = sliderPos[1] - dp(3.0f + random01() * 7.0f);
        // Horizontal drift over the whole lifetime is within ±5% of the view width at energy 0,
        // and within ±12% at energy 1.
        spark.drift = (random01() - 0.5f)
                * viewWidth * (0.10f + energy * 0.14f);
        spark.sway = dp(6.0f + random01() * 23.0f)
                * (0.56f + energy * 0.72f);
        spark.phase = random01() * (float) Math.PI * 2f;
        spark.frequency = 0.72f + random01() * 1.65f;
        spark.baseRadius = dp(2.6f + random01() * 4.4f)
                * (0.70f + energy * 0.52f);
        spark.warmth = random01();
    }

    // 前景绘制奇数下标的火星，背景绘制偶数下标的火星
    private void drawSparks(Canvas canvas, float width, float height,
                            float alpha, boolean localized) {
        // localized false keeps even indices and true keeps odd ones, so the two passes together
        // draw each active spark once.
        for (int i = 0; i < sparks.length; i++) {
            if (((i & 1) != 0) != localized) {
                continue;
            }
            Spark spark = sparks[i];
            if (!spark.active || spark.life <= 0f) {
                continue;
            }
            // life is the normalized age in [0, 1].
            float life = clamp01(spark.age / spark.life);
            // Slightly faster early on; it still reaches exactly 1 at life 1.
            float riseProgress = life * (1.12f - life * 0.12f);
            // At life 1 the spark reaches dp(26) above the top of the view, so it leaves through
            // the top.
            float y = spark.startY - (spark.startY + dp(26f)) * riseProgress;
            // The sway amplitude grows from 24% to 100% of spark.sway as the spark ages.
            float x = spark.startX + spark.drift * life
                    + (float) Math.sin(spark.phase + spark.frequency * life * 8.4f) * spark.sway * (0.24f + life * 0.76f);
            // The radius shrinks to 8% of baseRadius at the end of life.
            float radius = spark.baseRadius * (0.08f + 0.92f * (float) Math.pow(1f - life, 0.84f));
            float twinkle = 0.5f + 0.5f * progress;
            // Opacity falls off faster than linearly; higher progress makes sparks brighter, from
            // 0.5 to 1 times alpha.
            float a = (float) Math.pow(1f - life, 1.82f) * twinkle * alpha;
            // Nearly invisible or tiny sparks are skipped to save the three draw calls.
            if (a <= 0.006f || radius <= dp(0.12f)) {
                continue;
            }

            int red = 255;
            // The color cools with age: green starts between 134 and 198 depending on warmth and
            // ends at 42, and blue starts between 20 and 43 and ends at 8.
            int green = (int) ((92 + spark.warmth * 64) * (1f - life) + 42);
            int blue = (int) ((12 + spark.warmth * 23) * (1f - life) + 8);

            particlePaint.setStyle(Paint.Style.FILL);
            particlePaint.setColor(Color.argb(clampAlpha(38f * a), red, green, blue));
            // Faint outer halo, 4.8 radii wide and 6.8 tall.
            rect.set(x - radius * 2.4f, y - radius * 3.4f, x + radius * 2.4f, y + radius * 3.4f);
            canvas.drawOval(rect, particlePaint);

            particlePaint.setColor(Color.argb(clampAlpha(218f * a), red,
                    Math.min(255, green + 34), Math.min(255, blue + 16)));
            // Brighter elongated body inside the halo.
            rect.set(x - radius * 0.56f, y - radius * 1.2f, x + radius * 0.56f, y + radius * 1.2f);
            canvas.drawOval(rect, particlePaint);

            particlePaint.setColor(Color.argb(clampAlpha(168f * a), 255,
                    Math.min(255, green + 75), Math.min(255, blue + 45)));
            // A small hot core shifted up slightly, never smaller than dp(0.2).
            canvas.drawCircle(x, y - radius * 0.32f, Math.max(dp(0.2f), radius * 0.30f), particlePaint);
        }
    }

    /**
     * Xorshift32 with shifts 13, 17 and 5; a nonzero state stays nonzero, so the sequence never
     * gets stuck at zero.
     */
    private float random01() {
        randomState ^= randomState << 13;
        randomState ^= randomState >>> 17;
        randomState ^= randomState << 5;
        // Masks off the sign bit and divides by the int maximum, giving a value in [0, 1].
        return (randomState & 0x7fffffff) / 2147483647f;
    }

    /**
     * Three octaves of value noise with weights summing to 1.0, so the result stays within [-1,
     * 1]. Each octave uses a shifted input and a different seed so the octaves do not line up.
     */
    private float fbm(float x, int seed) {
        return noise1(x, seed) * 0.56f
                + noise1(x * 2.03f + 17.1f, seed + 37) * 0.29f
                + noise1(x * 4.11f - 9.7f, seed + 83) * 0.15f;
    }

    /**
     * Value noise: hashes the two surrounding integer lattice points and blends between them.
     */
    private float noise1(float x, int seed) {
        int x0 = (int) Math.floor(x);
        int x1 = x0 + 1;
        float t = x - x0;
        // Smoothstep gives zero slope at each lattice point, avoiding visible kinks.
        float smooth = t * t * (3f - 2f * t);
        float a = hashNoise(x0, seed);
        float b = hashNoise(x1, seed);
        return a + (b - a) * smooth;
    }

    /**
     * Deterministic integer hash of (seed, value); int overflow simply wraps in Java, which the
     * mixing relies on.
     */
    private float hashNoise(int value, int seed) {
        int n = seed * 1013 + value;
        n ^= n << 13;
        n = n * (n * n * 15731 + 789221) + 1376312589;
        // The 31-bit value divided by 2^30 lies in [0, 2), so the result lies in (-1, 1].
        return 1f - (n & 0x7fffffff) / 1073741824f;
    }

    private float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Multiplies only the alpha channel; for example alpha 150 × 0.5 rounds to 75 and the RGB
     * stays the same.
     */
    private int scaleAlpha(int color, float alpha) {
        return Color.argb(clampAlpha(Color.alpha(color) * alpha),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Rounds to the nearest integer, then clamps to [0, 255], so overshoot or negative inputs stay
     * valid for Color.argb.
     */
    private int clampAlpha(float alpha) {
        return Math.max(0, Math.min(255, Math.round(alpha)));
    }
}
