/*
 * Applies completeness and location rules for records, and checks file entry names. The text
 * checks return an empty string when nothing is missing and a Spanish message otherwise. The
 * location checks compare a distance, a fix accuracy and a fix age against fixed limits.
 */
package cl.valparaiso.mirada;

public final class BundleRules {
    public static String incomplete(double latitude, double longitude, boolean hasBefore) {
        String missing = Double.isFinite(latitude) && Double.isFinite(longitude)
                && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180 ? "" : "faltan coordenadas válidas";
        // " y " is added only when the coordinate message is already present, so an empty result
        // still means complete.
        if (!hasBefore) missing += (missing.isEmpty() ? "" : " y ") + "falta la fotografía antigua";
        return missing;
    }

    public static String incompleteCameraTest(boolean hasBefore, boolean hasNow) {
        if (!hasBefore) return "falta la fotografía antigua";
        if (!hasNow) return "falta la fotografía actual";
        return "";
    }

    public static String recordLabel(String title, int id) {
        String label = title == null ? "" : title.trim();
        // A null or blank title falls back to the numeric id.
        return label.isEmpty() ? "Registro " + id + " (sin nombre)" : label;
    }

    public static boolean entryName(String name) {
        // The character class admits "." and "..", so those two names are rejected explicitly.
        return name != null && name.matches("[A-Za-z0-9._-]{1,100}")
                && !name.equals(".") && !name.equals("..");
    }

    /**
     * The radius grows with poor accuracy; e.g. accuracy 50 accepts up to 50 m, while accuracy 10
     * still accepts 40 m.
     */
    public static boolean nearby(double meters, double accuracy, long age) {
        return Double.isFinite(meters) && Double.isFinite(accuracy) && meters >= 0
                && accuracy >= 0 && accuracy <= 60.0
                && meters <= Math.max(40.0, accuracy) && age >= 0 && age <= 30_000_000_000L;
    }

    /**
     * This is stricter than nearby: a fixed 25 m radius and accuracy of at most 30, with the same
     * age window.
     */
    public static boolean arrived(double meters, double accuracy, long age) {
        return Double.isFinite(meters) && Double.isFinite(accuracy) && meters >= 0
                && accuracy >= 0 && meters <= 25.0 && accuracy <= 30.0
                && age >= 0 && age <= 30_000_000_000L;
    }
}
