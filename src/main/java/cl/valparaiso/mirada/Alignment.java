/*
 * Scores how well a live camera frame lines up with a reference, using one unsigned byte of
 * luminance per pixel. portraitLuma turns a camera luma plane of any stored rotation into an
 * upright 64x96 thumbnail. Two such buffers can be passed to edgeSimilarity with width 64 and
 * height 96. delta gives the signed heading error between two compass angles.
 */
package cl.valparaiso.mirada;

public final class Alignment {
    /**
     * Wraps the difference into [-180, 180) degrees for differences above -540; e.g. current 10
     * and target 350 give (10-350+540)%360-180 = 20.
     */
    public static double delta(double current, double target) {
        return ((current - target + 540.0) % 360.0) - 180.0;
    }

    public static double edgeSimilarity(byte[] a, byte[] b, int width, int height) {
        // -1 means no score; it is also used below for featureless images.
        if (a == null || b == null || a.length != b.length || a.length != width * height) return -1.0;
        double dot = 0.0, modelEnergy = 0.0, frameEnergy = 0.0;
        // Starting and stopping one pixel in from each edge keeps the i±1 and i±width neighbours
        // inside the buffer.
        for (int y = 1; y < height - 1; y++)
            for (int x = 1; x < width - 1; x++) {
                int i = y * width + x;
                double mx = (a[i + 1] & 0xff) - (a[i - 1] & 0xff), my = (a[i + width] & 0xff) - (a[i - width] & 0xff);
                double fx = (b[i + 1] & 0xff) - (b[i - 1] & 0xff), fy = (b[i + width] & 0xff) - (b[i - width] & 0xff);
                dot += mx * fx + my * fy;
                modelEnergy += mx * mx + my * my;
                frameEnergy += fx * fx + fy * fy;
            }
        // If either image has total gradient energy under 5000, it is too flat to compare, so no
        // ratio is formed.
        if (modelEnergy < 5000.0 || frameEnergy < 5000.0) return -1.0;
        // This is the cosine between the two gradient fields, clamped so that opposed edges score
        // 0.
        return Math.max(0.0, Math.min(1.0, dot / Math.sqrt(modelEnergy * frameEnergy)));
    }

    /** Rotates the frame upright and averages a centred 64x96 crop with 4x4 samples per pixel. */
    public static byte[] portraitLuma(byte[] luma, int width, int height, int rotation) {
        byte[] out = new byte[64 * 96];
        // A 90 or 270 rotation swaps the upright frame's sides.
        int dw = rotation == 90 || rotation == 270 ? height : width;
        int dh = rotation == 90 || rotation == 270 ? width : height;
        // With a 1920x1080 buffer at rotation 90, dw=1080 and dh=1920, so scale=min(16.875,
        // 20)=16.875, ox=0 and oy=150.
        double scale = Math.min(dw / 64.0, dh / 96.0);
        double ox = (dw - 64.0 * scale) / 2.0, oy = (dh - 96.0 * scale) / 2.0;
        for (int y = 0; y < 96; y++)
            for (int x = 0; x < 64; x++) {
                int sum = 0;
                for (int sy = 0; sy < 4; sy++)
                    for (int sx = 0; sx < 4; sx++) {
                        int dx = Math.min(dw - 1, (int) (ox + (x + (sx + .5) / 4.0) * scale));
                        int dy = Math.min(dh - 1, (int) (oy + (y + (sy + .5) / 4.0) * scale));
                        int u = dx, v = dy;
                        // Maps the upright point back into the stored buffer; any other rotation
                        // value is read unrotated.
                        if (rotation == 90) { u = dy; v = height - 1 - dx; }
                        else if (rotation == 270) { u = width - 1 - dy; v = dx; }
                        else if (rotation == 180) { u = width - 1 - dx; v = height - 1 - dy; }
                        sum += luma[v * width + u] & 0xff;
                    }
                out[y * 64 + x] = (byte) (sum / 16);
            }
        return out;
    }
}
