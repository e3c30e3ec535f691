package com.sydetec.wenziliuniangua.flameshared;

/**
 * Outlines of the two small figures beside the flame, in units of the figure's height and centred
 * on its middle (x within +-0.375, y within +-0.5). Each polygon is a start point followed by six
 * floats per cubic segment, as FlameAngelRenderer draws them.
 */
final class FlameAngelShape {
    private static final float K = 0.5523f;

    private FlameAngelShape() {
    }

    /** WHITE: a round head over a robe with raised wings. BLACK: a horned head over a body with a tail. */
    static float[][] parts(int kind) {
        if (kind == FlameAngel.BLACK) {
            return new float[][] {
                    circle(0f, -0.3f, 0.1f),
                    lines(-0.07f, -0.37f, -0.15f, -0.5f, -0.02f, -0.39f),
                    lines(0.07f, -0.37f, 0.15f, -0.5f, 0.02f, -0.39f),
                    lines(0f, -0.18f, 0.13f, -0.12f, 0.18f, 0.12f, 0.12f, 0.5f, -0.12f, 0.5f,
                            -0.16f, 0.3f, -0.36f, 0.38f, -0.3f, 0.3f, -0.18f, 0.18f, -0.13f, -0.12f),
            };
        }
        return new float[][] {
                circle(0f, -0.3f, 0.1f),
                lines(0f, -0.17f, 0.12f, -0.12f, 0.375f, -0.2f, 0.3f, 0.05f, 0.14f, 0f, 0.2f, 0.5f,
                        -0.2f, 0.5f, -0.14f, 0f, -0.3f, 0.05f, -0.375f, -0.2f, -0.12f, -0.12f),
        };
    }

    /** A closed polygon through the given x,y pairs, each side a straight cubic. */
    private static float[] lines(float... points) {
        int count = points.length / 2;
        float[] polygon = new float[2 + count * 6];
        polygon[0] = points[0];
        polygon[1] = points[1];
        for (int i = 0; i < count; i++) {
            float fromX = points[i * 2];
            float fromY = points[i * 2 + 1];
            // The last side returns to the start point.
            float toX = points[((i + 1) % count) * 2];
            float toY = points[((i + 1) % count) * 2 + 1];
            int at = 2 + i * 6;
            polygon[at] = fromX;
            polygon[at + 1] = fromY;
            polygon[at + 2] = toX;
            polygon[at + 3] = toY;
            polygon[at + 4] = toX;
            polygon[at + 5] = toY;
        }
        return polygon;
    }

    /** Four quarter arcs approximating a circle. */
    private static float[] circle(float cx, float cy, float r) {
        float k = K * r;
        return new float[] {
                cx + r, cy,
                cx + r, cy + k, cx + k, cy + r, cx, cy + r,
                cx - k, cy + r, cx - r, cy + k, cx - r, cy,
                cx - r, cy - k, cx - k, cy - r, cx, cy - r,
                cx + k, cy - r, cx + r, cy - k, cx + r, cy,
        };
    }
}
