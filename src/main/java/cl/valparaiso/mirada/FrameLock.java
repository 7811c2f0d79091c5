/*
 * Confirms a match only after repeated recent positive frames, with all times in milliseconds.
 */
package cl.valparaiso.mirada;

/** Confirma una coincidencia tras varios fotogramas positivos recientes. */
public final class FrameLock {
    long since = -1, last = -1; int count = 0; boolean found = false;
    public boolean update(boolean ok, long ts, long now) {
        if (ts < 0 || now < ts || now - ts > 6000) { reset(); return false; }
        if (ts == last) return found; last = ts;
        if (!ok) { found = false; if (since >= 0 && ts - since > 12000) { since = -1; count = 0; } return false; }
        if (since < 0 || ts - since > 12000) { since = ts; count = 0; }
        // Negatives inside the 12 s window keep the count, so positives at 0, 200 and 400 ms lock:
        // the count is 3 and 400 − 0 ≥ 350.
        count++; found = count >= 3 && ts - since >= 350; return found;
    }
    public void reset() { since = last = -1; count = 0; found = false; }
}
