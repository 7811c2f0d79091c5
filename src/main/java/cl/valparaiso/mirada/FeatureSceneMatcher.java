/*
 * Holds ORB keypoints and descriptors for one reference photo, computed once in the constructor,
 * and tests camera frames against them. Each match call takes the NV21 luma plane, rotates it,
 * crops a centred 2:3 region to 640×960 and detects features. It then filters the matches, fits a
 * RANSAC homography and passes the inlier pairs to FeatureGeometry.evaluate. The detector, the
 * matcher and the reference data are shared by all calls until close releases them.
 */
package cl.valparaiso.mirada;

import android.graphics.Bitmap;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Rect;
import org.opencv.features2d.BFMatcher;
import org.opencv.features2d.ORB;
import org.opencv.imgproc.Imgproc;

/** Verifica geométricamente una imagen actual contra un fotograma ORB precalculado. */
public final class FeatureSceneMatcher {
    final int width;
    final int height;
    final ORB detector;
    final BFMatcher matcher;
    final Mat descriptors = new Mat();
    final MatOfKeyPoint keys = new MatOfKeyPoint();

    static {
        if (!OpenCVLoader.initLocal()) throw new IllegalStateException("No se pudo iniciar el reconocimiento");
    }

    public FeatureSceneMatcher(Bitmap bitmap) {
        // setNumThreads is a process-wide OpenCV setting. ORB keeps up to 3000 features over 8
        // pyramid levels. Crosscheck is off because match runs its own mutual check.
        Core.setNumThreads(2); detector = ORB.create(3000, 1.2f, 8, 15, 0, 2, 0, 31, 10); matcher = BFMatcher.create(Core.NORM_HAMMING, false);
        Mat rgba = new Mat(), gray = new Mat(), small = new Mat(), empty = new Mat();
        try {
            Utils.bitmapToMat(bitmap, rgba); Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
            // The scale caps the longer side at 960 px and never upscales: a 3000×4000 photo gives
            // s = 0.24 and 720×960, while an 800×600 photo keeps s = 1.
            double s = Math.min(1d, 960d / Math.max(gray.cols(), gray.rows()));
            Imgproc.resize(gray, small, new org.opencv.core.Size(Math.round(gray.cols() * s), Math.round(gray.rows() * s)));
            width = small.cols(); height = small.rows(); detector.detectAndCompute(small, empty, keys, descriptors);
            if (keys.rows() < 20) throw new IllegalStateException("La foto actual tiene pocos detalles reconocibles");
        } finally { rgba.release(); gray.release(); small.release(); empty.release(); }
    }

    public FeatureGeometry.Result match(byte[] nv21, int frameWidth, int frameHeight, int rotation) {
        Mat yuv = new Mat(frameHeight, frameWidth, CvType.CV_8UC1), rotated = new Mat(), frame = new Mat(), frameDescriptors = new Mat(), mask = new Mat(), inliers = new Mat();
        MatOfKeyPoint frameKeys = new MatOfKeyPoint(); MatOfPoint2f sceneMat = new MatOfPoint2f(), frameMat = new MatOfPoint2f(); MatOfDMatch best = new MatOfDMatch();
        java.util.List<MatOfDMatch> knn = new java.util.ArrayList<>(); Mat h = null; Mat probe = null;
        try {
            // Only the first width×height bytes are copied, which in NV21 is the full Y plane, so
            // matching runs on grayscale luma.
            yuv.put(0, 0, java.util.Arrays.copyOf(nv21, frameWidth * frameHeight));
            if (rotation == 90) Core.rotate(yuv, rotated, Core.ROTATE_90_CLOCKWISE); else if (rotation == 270) Core.rotate(yuv, rotated, Core.ROTATE_90_COUNTERCLOCKWISE); else if (rotation == 180) Core.rotate(yuv, rotated, Core.ROTATE_180); else yuv.copyTo(rotated);
            // This takes the largest centred 2:3 crop. A rotated 1080×1920 frame gives c =
            // min(540, 640) = 540, so the crop is 1080×1620 starting at (0, 150).
            double c = Math.min(rotated.cols() / 2d, rotated.rows() / 3d); int cw = (int) (c * 2), ch = (int) (c * 3);
            probe = rotated.submat(new Rect((rotated.cols() - cw) / 2, (rotated.rows() - ch) / 2, cw, ch));
            Imgproc.resize(probe, frame, new org.opencv.core.Size(640, 960));
            // The ratio test below needs two frame candidates per reference descriptor, so fewer
            // than two frame descriptors return a default Result.
            detector.detectAndCompute(frame, mask, frameKeys, frameDescriptors); if (frameDescriptors.rows() < 2) return new FeatureGeometry.Result();
            // knn runs from reference to frame with two neighbours each, while best runs from
            // frame to reference and feeds the reverse map.
            matcher.knnMatch(descriptors, frameDescriptors, knn, 2);
            matcher.match(frameDescriptors, descriptors, best);
            java.util.Map<Integer, Integer> reverse = new java.util.HashMap<>(); for (DMatch m : best.toArray()) reverse.put(m.queryIdx, m.trainIdx);
            java.util.List<DMatch> keep = new java.util.ArrayList<>();
            for (MatOfDMatch pair : knn) {
                DMatch[] d = pair.toArray();
                // A match is kept when the nearest distance is under 0.85 of the second-nearest,
                // and the frame descriptor's own best match points back to the same reference
                // descriptor.
                if (d.length == 2 && d[0].distance < d[1].distance * 0.85 && reverse.getOrDefault(d[0].trainIdx, -1) == d[0].queryIdx) keep.add(d[0]);
            }
            // Sorting by distance first makes the grid filter below keep the closest match in each
            // cell.
            keep.sort((a, b) -> Float.compare(a.distance, b.distance));
            KeyPoint[] sk = keys.toArray(); KeyPoint[] fk = frameKeys.toArray(); java.util.Set<String> usedScene = new java.util.HashSet<>(); java.util.Set<String> usedFrame = new java.util.HashSet<>();
            java.util.List<org.opencv.core.Point> scenePoints = new java.util.ArrayList<>(); java.util.List<org.opencv.core.Point> framePoints = new java.util.ArrayList<>();
            for (DMatch m : keep) {
                org.opencv.core.Point a = sk[m.queryIdx].pt, b = fk[m.trainIdx].pt;
                // Points fall into 4 px cells, for example (13.2, 7.9) becomes "3:1". A match is
                // dropped if either its reference cell or its frame cell is already taken.
                String sceneCell = ((int) (a.x / 4)) + ":" + ((int) (a.y / 4)), frameCell = ((int) (b.x / 4)) + ":" + ((int) (b.y / 4));
                if (usedScene.contains(sceneCell) || usedFrame.contains(frameCell)) continue; usedScene.add(sceneCell); usedFrame.add(frameCell); scenePoints.add(a); framePoints.add(b);
            }
            // With fewer than 8 spread-out matches no homography is fitted, and the Result carries
            // only the match count.
            if (scenePoints.size() < 8) { FeatureGeometry.Result poor = new FeatureGeometry.Result(); poor.matches = scenePoints.size(); return poor; }
            sceneMat.fromList(scenePoints); frameMat.fromList(framePoints);
            // RANSAC with a 4 px reprojection threshold; the inlier mask holds one byte per entry
            // of scenePoints.
            h = Calib3d.findHomography(sceneMat, frameMat, Calib3d.RANSAC, 4, inliers, 3000, 0.995);
            if (h.empty()) { FeatureGeometry.Result weak = new FeatureGeometry.Result(); weak.matches = scenePoints.size(); return weak; }
            java.util.List<double[]> src = new java.util.ArrayList<>(), dst = new java.util.ArrayList<>(); byte[] in = new byte[(int) inliers.total()]; inliers.get(0, 0, in);
            for (int i = 0; i < in.length; i++) if (in[i] != 0) { org.opencv.core.Point a = scenePoints.get(i), b = framePoints.get(i); src.add(new double[]{a.x, a.y}); dst.add(new double[]{b.x, b.y}); }
            double[] v = new double[9]; h.get(0, 0, v);
            // v holds the homography in row-major order. The count of all filtered matches is
            // passed apart from the inlier pairs.
            return FeatureGeometry.evaluate(v, width, height, frame.cols(), frame.rows(), scenePoints.size(), src.toArray(new double[0][]), dst.toArray(new double[0][]));
        } finally {
            for (MatOfDMatch m : knn) m.release(); yuv.release(); rotated.release(); frame.release(); frameDescriptors.release(); mask.release(); inliers.release(); frameKeys.release(); sceneMat.release(); frameMat.release(); best.release(); if (probe != null) probe.release(); if (h != null) h.release();
        }
    }

    /**
     * This frees the reference data that every match call reads, so match calls belong before
     * close.
     */
    public void close() { descriptors.release(); keys.release(); detector.clear(); matcher.clear(); }
}
