// Stand-in for OpenCV's Android loader (org.opencv:opencv is an Android AAR whose natives don't
// load on the JVM): initLocal loads the native library that org.openpnp:opencv ships for this
// machine instead.
package org.opencv.android;

public final class OpenCVLoader {
    public static boolean initLocal() {
        try { nu.pattern.OpenCV.loadLocally(); return true; } catch (Throwable e) { return false; }
    }
}
