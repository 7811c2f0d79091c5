/*
 * Reads and drives an activity's view tree, starting from its window's decor view, so tests can
 * check a screen the way a user sees it. texts and buttons share one recursive walk that skips any
 * view not VISIBLE together with its whole subtree, while find and collect gather views of a class
 * whatever their visibility. button and tap look a button up by label prefix and click it. Callers
 * use idle, which runs the main looper's pending tasks under Robolectric, so posted work shows up
 * before they assert. touch builds multi-pointer MotionEvents for gesture tests.
 */
package cl.valparaiso.mirada;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads a screen as a person sees it: its visible texts, and its buttons by label. */
final class Screen {
    static List<String> texts(Activity a) { List<String> out = new ArrayList<>(); walk(a.getWindow().getDecorView(), out, false); return out; }
    static List<String> buttons(Activity a) { List<String> out = new ArrayList<>(); walk(a.getWindow().getDecorView(), out, true); return out; }
    private static void walk(View v, List<String> out, boolean buttons) {
        if (v.getVisibility() != View.VISIBLE) return;
        // A Button is also a TextView, so comparing (v instanceof Button) with buttons splits one
        // walk into two lists: plain texts when buttons is false, button labels when true; empty
        // texts are dropped.
        if (v instanceof TextView && (v instanceof Button) == buttons && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), out, buttons);
    }
    static <T extends View> List<T> find(View v, Class<T> type) { List<T> out = new ArrayList<>(); collect(v, type, out); return out; }
    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }
    static Button button(Activity a, String label) {
        // Prefix match in tree order, so a label that starts several buttons picks the first; on
        // failure the message lists the visible button labels.
        for (Button b : find(a.getWindow().getDecorView(), Button.class)) if (b.getText().toString().startsWith(label)) return b;
        throw new AssertionError("Sin botón «" + label + "» en " + buttons(a));
    }
    static void tap(Activity a, String label) { button(a, label).performClick(); idle(); }
    /** A touch event with a pointer at each (x, y), dispatched to v. */
    static void touch(View v, int action, float... xy) {
        // Each x, y pair becomes one pointer with id equal to its index; an odd trailing value is
        // dropped, so (200, 400, 400, 400) gives two pointers, ids 0 and 1.
        int n = xy.length / 2; MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n]; MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) { p[i] = new MotionEvent.PointerProperties(); p[i].id = i; c[i] = new MotionEvent.PointerCoords(); c[i].x = xy[2 * i]; c[i].y = xy[2 * i + 1]; }
        MotionEvent e = MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e); e.recycle();
    }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /** Lets worker threads (network, matching) finish: idles the main looper until ok holds or ms pass. */
    static boolean await(java.util.function.BooleanSupplier ok, long ms) throws InterruptedException {
        // Polls about every 50 ms by wall clock; after the deadline it idles and checks once more,
        // so it returns false only if the condition still fails then.
        long end = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < end) { idle(); if (ok.getAsBoolean()) return true; Thread.sleep(50); } idle(); return ok.getAsBoolean();
    }
    static void print(Activity a) {
        for (String t : texts(a)) System.out.println("  " + t.replace("\n", "\n  "));
        for (String b : buttons(a)) System.out.println("  [ " + b.replace("\n", " · ") + " ]");
    }
}
