/*
 * Draws a white or black figure as closed cubic-curve outlines, with an edge colour behind a light
 * fill, placed to one side of the canvas centre. Static helpers compute the horizontal offset and
 * clamp the centre x. The draw method scales the shape to pixels, caches the built path by kind
 * and height, then strokes and fills it around its centre.
 */
package com.sydetec.wenziliuniangua.flameshared;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public final class FlameAngelRenderer {
    public static final float CENTER_OFFSET_DP = 44.5f;
    public static final float HEIGHT_DP = 33.300003f;
    public static final float WIDTH_OF_HEIGHT = 0.75f;
    public static final int FILL_COLOR = 0xFFF2F2F2;
    public static final int EDGE_COLOR = 0xFF10141C;
    public static final float EDGE_DP = 1f;

    private static final float CENTER_FROM_RIGHT_DP = 135.5f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[][] angel = FlameAngelShape.parts(FlameAngel.WHITE);
    private final float[][] devil = FlameAngelShape.parts(FlameAngel.BLACK);
    private final Path figure = new Path();
    private float pixelHeight = 0f;
    private int pixelKind = FlameAngel.NONE;

    public FlameAngelRenderer() {
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * For a black figure, the centre lands 135.5 scaled dp in from the right edge. For example,
     * width 1080, density 3 and scale 1 give 540 - 406.5 = 133.5 px.
     */
    public static float offsetForGroups(float canvasWidth, float density, float scale) {
        return canvasWidth * 0.5f - CENTER_FROM_RIGHT_DP * scale * density;
    }

    public static float centerX(int kind, float canvasWidth, float offset, float minGapPx, float density, float scale) {
        // Half of the figure's width, so it never crosses the minimum gap at the edge.
        float halfSpan = HEIGHT_DP * WIDTH_OF_HEIGHT * 0.5f * scale * density;
        // Caps the offset so the figure's outer side stays minGapPx from the canvas edge. Black
        // goes right of centre, and every other kind is mirrored to the left.
        float positiveOffset = Math.min(offset, canvasWidth * 0.5f - minGapPx - halfSpan);
        float signedOffset = kind == FlameAngel.BLACK ? positiveOffset : -positiveOffset;
        return canvasWidth * 0.5f + signedOffset;
    }

    private void buildPixels(int kind, float height) {
        // Skips the rebuild when kind and height match the cached path. The first draw always
        // builds, because the cache starts at kind none, which draw never passes.
        if (kind == pixelKind && height == pixelHeight) {
            return;
        }
        pixelKind = kind;
        pixelHeight = height;
        figure.reset();
        // Any kind other than white uses the devil shape. Each polygon is a start point followed
        // by six values per cubic segment, all in units of height.
        float[][] parts = kind == FlameAngel.WHITE ? angel : devil;
        for (float[] polygon : parts) {
            figure.moveTo(polygon[0] * height, polygon[1] * height);
            for (int i = 2; i < polygon.length; i += 6) {
                figure.cubicTo(
                        polygon[i] * height, polygon[i + 1] * height,
                        polygon[i + 2] * height, polygon[i + 3] * height,
                        polygon[i + 4] * height, polygon[i + 5] * height);
            }
            figure.close();
        }
    }

    public void draw(Canvas canvas, int kind, float canvasWidth, float top, float offset, float minGapPx, float density, float scale) {
        if (kind == FlameAngel.NONE) {
            return;
        }
        float height = HEIGHT_DP * scale * density;
        buildPixels(kind, height);
        int checkpoint = canvas.save();
        // Moves the origin to the figure's centre: the clamped x, and half the height below top.
        canvas.translate(centerX(kind, canvasWidth, offset, minGapPx, density, scale),
                top + height * 0.5f);
        paint.setStyle(Paint.Style.STROKE);
        // The width is doubled because the fill drawn next covers the inner half of the stroke,
        // leaving EDGE_DP showing outside.
        paint.setStrokeWidth(EDGE_DP * scale * density * 2f);
        paint.setColor(EDGE_COLOR);
        canvas.drawPath(figure, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(FILL_COLOR);
        canvas.drawPath(figure, paint);
        // Undoes the translation so later drawing on the canvas is unaffected.
        canvas.restoreToCount(checkpoint);
    }
}
