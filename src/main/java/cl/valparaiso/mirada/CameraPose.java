/*
 * Reads where the rear lens points from a row-major Android rotation matrix, with world axes east,
 * north and up. It also decides whether a sensor sample is recent and accurate enough to use.
 */
package cl.valparaiso.mirada;

import android.hardware.SensorManager;

public final class CameraPose {
    /** Returns compass azimuth (NaN when pointing near vertical) and elevation of the rear optical axis. */
    public static double[] rear(float[] rotation) {
        if (rotation == null || rotation.length != 9) throw new IllegalArgumentException();
        // The third column is the device z axis in world axes, and negating it gives the rear lens
        // direction.
        double rearX = -rotation[2], rearY = -rotation[5], rearZ = -rotation[8];
        double horizontal = Math.hypot(rearX, rearY);
        // atan2(x, y) measures clockwise from north; below 0.12 the horizontal part is too small
        // for a stable heading.
        double azimuth = horizontal < 0.12 ? Double.NaN : (Math.toDegrees(Math.atan2(rearX, rearY)) + 360.0) % 360.0;
        return new double[]{azimuth, Math.toDegrees(Math.atan2(rearZ, horizontal))};
    }

    public static boolean usable(boolean hasRotation, long ageMs, int accuracy) {
        return hasRotation && ageMs >= 0 && ageMs < 2000 && accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
    }
}
