/*
 * Finds the shift and scale that best align one 64×96 grayscale image with another, and rates how
 * confident that alignment is. match blurs both images with smooth, then runs score for every
 * candidate transform; score compares gradients of the first image with gradients read from the
 * second through sample. A coarse 2-pixel search is followed by a 1-pixel refinement.
 */
package cl.valparaiso.mirada;

public final class VisualMatch {
    /**
     * Applies a 3×3 blur with weights 1-2-1 per row and column, summing to 16; the one-pixel
     * border is skipped, since its neighbours would fall outside the array, and stays 0.
     */
    static float[] smooth(byte[] source) {
        float[] out = new float[64 * 96];
        for (int y = 1; y < 95; y++) {
            for (int x = 1; x < 63; x++) {
                int i = y * 64 + x;
                out[i] = ((source[i - 65] & 255) + (source[i - 64] & 255) * 2
                        + (source[i - 63] & 255) + (source[i - 1] & 255) * 2
                        + (source[i] & 255) * 4 + (source[i + 1] & 255) * 2
                        + (source[i + 63] & 255) + (source[i + 64] & 255) * 2
                        + (source[i + 65] & 255)) / 16f;
            }
        }
        return out;
    }

    static double sample(float[] source, double x, double y) {
        int x0 = (int) x, y0 = (int) y;
        double fx = x - x0, fy = y - y0;
        int i = y0 * 64 + x0;
        // Bilinear blend of the four surrounding pixels; x = 10.25 weights column 10 by 0.75 and
        // column 11 by 0.25.
        return (1 - fy) * ((1 - fx) * source[i] + fx * source[i + 1])
                + fy * ((1 - fx) * source[i + 64] + fx * source[i + 65]);
    }

    static double[] score(float[] aS, float[] bS, int dx, int dy, double scale) {
        double[] product = new double[4], na = new double[4], nb = new double[4];
        for (int y = 18; y < 78; y += 2)
            for (int x = 16; x < 48; x += 2) {
                int index = y * 64 + x;
                int block = (y < 48 ? 0 : 2) + (x < 32 ? 0 : 1);
                // Scales about the centre (31.5, 47.5), then shifts; at scale 1.1 and dx 0, x = 16
                // lands at 14.45.
                double sx = (x - 31.5) * scale + 31.5 + dx;
                double sy = (y - 47.5) * scale + 47.5 + dy;
                double ax = aS[index + 1] - aS[index - 1];
                double ay = aS[index + 64] - aS[index - 64];
                double bx = sample(bS, sx + 1, sy) - sample(bS, sx - 1, sy);
                double by = sample(bS, sx, sy + 1) - sample(bS, sx, sy - 1);
                product[block] += ax * bx + ay * by;
                na[block] += ax * ax + ay * ay;
                nb[block] += bx * bx + by * by;
            }
        double value = 0, aTotal = 0, bTotal = 0;
        int good = 0;
        for (int i = 0; i < 4; i++) {
            value += product[i];
            aTotal += na[i];
            bTotal += nb[i];
            // A quadrant counts only when both images have enough gradient energy there and their
            // normalized correlation exceeds 0.6.
            if (na[i] > 1200 && nb[i] > 1200 && product[i] / Math.sqrt(na[i] * nb[i]) > 0.6) good++;
        }
        // Cosine similarity of all gradients, forced to 0 when either image is nearly featureless
        // and clamped at 0 when gradients oppose.
        value = aTotal < 6000 || bTotal < 6000 ? 0 : Math.max(0, value / Math.sqrt(aTotal * bTotal));
        return new double[]{value, good};
    }

    public static Result match(byte[] a, byte[] b) {
        Result result = new Result();
        if (a == null || b == null || a.length != 6144 || b.length != 6144) return result;
        float[] aSmooth = smooth(a), bSmooth = smooth(b);
        double[] scales = {0.90, 0.95, 1.0, 1.05, 1.10};
        double[][][] scores = new double[5][13][13];
        double best = -1;
        for (int s = 0; s < scales.length; s++)
            for (int dy = -12; dy <= 12; dy += 2)
                for (int dx = -12; dx <= 12; dx += 2) {
                    double[] r = score(aSmooth, bSmooth, dx, dy, scales[s]);
                    scores[s][(dy + 12) / 2][(dx + 12) / 2] = r[0];
                    if (r[0] > best) {
                        best = r[0]; result.dx = dx; result.dy = dy;
                        result.scale = scales[s]; result.regions = (int) r[1];
                    }
                }
        // Refines around the coarse winner at its scale; these scores are not stored in scores.
        int ddx = result.dx, ddy = result.dy;
        for (int dy = ddy - 1; dy <= ddy + 1; dy++)
            for (int dx = ddx - 1; dx <= ddx + 1; dx++) {
                double[] r = score(aSmooth, bSmooth, dx, dy, result.scale);
                if (r[0] > best) {
                    best = r[0]; result.dx = dx; result.dy = dy; result.regions = (int) r[1];
                }
            }
        double off = 0;
        for (int s = 0; s < scales.length; s++)
            for (int dy = -12; dy <= 12; dy += 2)
                for (int dx = -12; dx <= 12; dx += 2)
                    if (Math.abs(dx - result.dx) > 4 || Math.abs(dy - result.dy) > 4)
                        off = Math.max(off, scores[s][(dy + 12) / 2][(dx + 12) / 2]);
        result.score = best;
        result.margin = best - off;
        return result;
    }

    public static final class Result {
        public int dx, dy, regions;
        public double score, scale = 1.0, margin;

        /**
         * match tries scales in steps of 0.05, so only a scale of exactly 1.0 passes the 0.035
         * test.
         */
        public boolean centered() {
            return reliable() && Math.abs(dx) <= 2 && Math.abs(dy) <= 2 && Math.abs(scale - 1.0) <= 0.035;
        }

        public boolean reliable() {
            return score >= 0.76 && margin >= 0.04 && regions >= 3;
        }
    }
}
