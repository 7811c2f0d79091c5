/*
 * Decides whether a homography from an rw x rh reference image onto an sw x sh live frame,
 * together with its matched point pairs, describes a believable view. evaluate fills a Result step
 * by step and returns early when a check fails, before geometry is set. In that case reliable()
 * and centered() both report false. Coverage comes from the convex-hull area of each point set,
 * and centered adds offset and rotation limits on top of reliable.
 */
package cl.valparaiso.mirada;

import java.util.ArrayList;
import java.util.Arrays;

/** Checks whether a robust plane homography is geometrically plausible. */
public final class FeatureGeometry {
    public static final class Result {
        /**
         * matches is the candidate count passed in; inliers is the number of point pairs given.
         */
        public int matches, inliers;
        public boolean geometry;
        public double medianError, dx, dy, angle, refCoverage, liveCoverage;

        public boolean reliable() {
            // The limits are at least 8 inliers forming at least a quarter of matches, hulls
            // covering 2% of the reference and 1.5% of the live frame, and a median error of at
            // most 4.5 live pixels.
            return geometry && inliers >= 8 && matches > 0 && inliers / (double) matches >= .25 &&
                    refCoverage >= .02 && liveCoverage >= .015 && medianError <= 4.5;
        }

        public boolean centered() {
            // dx and dy are fractions of the live frame size, and angle is in degrees.
            return reliable() && Math.abs(dx) <= .08 && Math.abs(dy) <= .08 && Math.abs(angle) <= 12;
        }
    }

    /** Applies the homography to a point; null when the result is behind the camera or not finite. */
    static double[] project(double[] h, double x, double y) {
        // h is a row-major 3x3 matrix, and w is the homogeneous divisor.
        double w = h[6] * x + h[7] * y + h[8];
        if (!Double.isFinite(w) || w <= 1e-6) return null;
        double px = (h[0] * x + h[1] * y + h[2]) / w;
        double py = (h[3] * x + h[4] * y + h[5]) / w;
        return Double.isFinite(px) && Double.isFinite(py) ? new double[]{px, py} : null;
    }

    static double cross(double[] o, double[] a, double[] b) {
        // Positive when o, a, b turn left in x-right, y-up axes.
        return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
    }

    static double area(double[][] pts) {
        if (pts.length < 3) return 0;
        // Sorting a copied list leaves the caller's array order intact.
        ArrayList<double[]> p = new ArrayList<>(Arrays.asList(pts));
        p.sort((a, b) -> a[0] == b[0] ? Double.compare(a[1], b[1]) : Double.compare(a[0], b[0]));
        ArrayList<double[]> h = new ArrayList<>();
        for (double[] q : p) {
            // A cross of at most 0 also pops collinear points, so only corners remain.
            while (h.size() > 1 && cross(h.get(h.size() - 2), h.get(h.size() - 1), q) <= 0)
                h.remove(h.size() - 1);
            h.add(q);
        }
        int lower = h.size();
        // The upper pass stops above index lower so the lower hull is not popped, and ends by
        // re-adding p[0], which closes the polygon for the shoelace sum.
        for (int i = p.size() - 2; i >= 0; i--) {
            double[] q = p.get(i);
            while (h.size() > lower && cross(h.get(h.size() - 2), h.get(h.size() - 1), q) <= 0)
                h.remove(h.size() - 1);
            h.add(q);
        }
        double sum = 0;
        for (int i = 1; i < h.size(); i++)
            sum += h.get(i - 1)[0] * h.get(i)[1] - h.get(i)[0] * h.get(i - 1)[1];
        return Math.abs(sum) * .5;
    }

    public static Result evaluate(double[] h, int rw, int rh, int sw, int sh, int matches,
                           double[][] refPoints, double[][] currentPoints) {
        Result r = new Result();
        r.matches = matches;
        // refPoints and currentPoints must be non-null; on bad input, only matches is set.
        if (h == null || h.length != 9 || rw <= 0 || rh <= 0 || sw <= 0 || sh <= 0 ||
                refPoints.length != currentPoints.length || refPoints.length < 4) return r;
        r.inliers = refPoints.length;
        r.refCoverage = area(refPoints) / (rw * (double) rh);
        r.liveCoverage = area(currentPoints) / (sw * (double) sh);
        double[] centre = project(h, rw / 2.0, rh / 2.0);
        double[] topLeft = project(h, 0, 0), topRight = project(h, rw, 0),
                bottomRight = project(h, rw, rh), bottomLeft = project(h, 0, rh);
        if (centre == null || topLeft == null || topRight == null || bottomRight == null || bottomLeft == null)
            return r;
        double[][] corners = {topLeft, topRight, bottomRight, bottomLeft};
        // Each consecutive corner triple must have a positive cross. The identity map passes,
        // since TL, TR, BR give rw*rh; folded or mirrored outlines fail.
        for (int i = 0; i < 4; i++)
            if (cross(corners[i], corners[(i + 1) % 4], corners[(i + 2) % 4]) <= 0) return r;
        double cornerArea = area(corners);
        double areaRatio = cornerArea / (sw * (double) sh);
        // The projected reference must cover from 3.5% to 8 times the live frame; an identity map
        // between equal sizes gives 1.
        if (areaRatio < .035 || areaRatio > 8.0) return r;
        double[] errors = new double[refPoints.length];
        for (int i = 0; i < refPoints.length; i++) {
            double[] pt = project(h, refPoints[i][0], refPoints[i][1]);
            if (pt == null) return r;
            errors[i] = Math.hypot(pt[0] - currentPoints[i][0], pt[1] - currentPoints[i][1]);
        }
        Arrays.sort(errors);
        // For an even count this takes the upper middle; four errors pick index 2.
        r.medianError = errors[errors.length / 2];
        // E.g. a projected centre x of 700 in a 1280-wide frame gives (700-640)/1280 = 0.047.
        r.dx = (centre[0] - sw / 2.0) / sw;
        r.dy = (centre[1] - sh / 2.0) / sh;
        // The tilt of the projected top edge, which is 0 for an unrotated mapping.
        r.angle = Math.toDegrees(Math.atan2(topRight[1] - topLeft[1], topRight[0] - topLeft[0]));
        r.geometry = Double.isFinite(r.dx) && Double.isFinite(r.dy) && Double.isFinite(r.angle);
        return r;
    }
}
