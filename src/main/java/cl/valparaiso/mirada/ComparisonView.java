/*
 * Draws the current image full-frame and overlays the old one clipped to the left of a split
 * fraction, so moving the split reveals more of either. Touch drags, D-pad keys and accessibility
 * scroll actions all go through setSplit, which clamps the split to 0..1 and redraws.
 * drawComparison works at any size, so onDraw uses the view size and export reuses it on a
 * 720x1180 bitmap with a caption band.
 */
package cl.valparaiso.mirada;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public final class ComparisonView extends View {
    final Bitmap old, now;
    final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fraction of the width that shows the old image.
     */
    float split = .5f;

    public ComparisonView(Context context, Bitmap oldImage, Bitmap nowImage, float c1x, float c1y, float c2x, float c2y) {
        super(context);
        if (oldImage == null || nowImage == null)
            throw new IllegalArgumentException("Faltan imágenes para comparar");
        old = oldImage;
        now = nowImage;
        setFocusable(true);
        setContentDescription("Comparación antes y ahora. Desliza la barra horizontal.");
    }

    public void setSplit(float value) {
        split = Math.max(0f, Math.min(1f, value));
        invalidate();
    }

    /**
     * Scales like a centre crop so the image fills width x height; e.g. a 4000x3000 source in
     * 720x1024 uses scale 0.3413, crop width 2109.4 and left 945.3.
     */
    private void cover(Canvas canvas, Bitmap image, int width, int height, boolean oldImage) {
        int sourceWidth = image.getWidth(), sourceHeight = image.getHeight();
        // An empty bitmap would divide by zero in the scale.
        if (sourceWidth < 1 || sourceHeight < 1) return;
        float scale = Math.max(width / (float) sourceWidth, height / (float) sourceHeight);
        float cropWidth = width / scale, cropHeight = height / scale;
        float left = (sourceWidth - cropWidth) * .5f, top = (sourceHeight - cropHeight) * .5f;
        Rect source = new Rect(Math.round(left), Math.round(top), Math.round(left + cropWidth),
                Math.round(top + cropHeight));
        // save and restore keep the clip from affecting later drawing.
        canvas.save();
        if (oldImage) canvas.clipRect(0, 0, width * split, height);
        canvas.drawBitmap(image, source, new Rect(0, 0, width, height), null);
        canvas.restore();
    }

    public void drawComparison(Canvas canvas, int width, int height) {
        canvas.drawColor(Color.BLACK);
        // Order matters: the current image goes down first, so the region right of the split shows
        // it under the clipped old image.
        cover(canvas, now, width, height, false);
        cover(canvas, old, width, height, true);
        ink.setColor(Color.WHITE);
        // The line is never thinner than 2 px.
        ink.setStrokeWidth(Math.max(2f, width / 160f));
        canvas.drawLine(width * split, 0, width * split, height, ink);
        // One Paint is shared with export, so its colour, size and typeface are set again before
        // each use.
        ink.setColor(0xEE123E59);
        canvas.drawCircle(width * split, height / 2f, width / 25f, ink);
        ink.setColor(Color.WHITE);
        ink.setTextSize(width / 28f);
        ink.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText("ANTES", width * .03f, height * .055f, ink);
        canvas.drawText("AHORA", width * .79f, height * .055f, ink);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawComparison(canvas, getWidth(), getHeight());
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            // Dividing by at least 1 avoids a zero width, and setSplit clamps touches beyond the
            // edges.
            setSplit(event.getX() / Math.max(1, getWidth()));
            // Stops scrolling parents from taking over the horizontal drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Presenting the view as a SeekBar with a 0..100 range lets screen readers announce the
        // split as a percentage.
        info.setClassName(android.widget.SeekBar.class.getName());
        info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, 0, 100, split * 100));
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
    }

    @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
        // Accessibility steps are 10%, while D-pad steps below are 5%.
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) setSplit(split + .1f);
        else if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) setSplit(split - .1f);
        else return super.performAccessibilityAction(action, arguments);
        return true;
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            setSplit(split + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? .05f : -.05f));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean performClick() { super.performClick(); return true; }

    public Bitmap export(String story) {
        // The bitmap is 1180 px tall: 1024 px for the comparison and a 156 px caption band below.
        Bitmap bitmap = Bitmap.createBitmap(720, 1180, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawComparison(canvas, 720, 1024);
        ink.setColor(0xFF123E59);
        canvas.drawRect(0, 1024, 720, 1180, ink);
        ink.setColor(Color.WHITE);
        ink.setTypeface(Typeface.DEFAULT_BOLD);
        ink.setTextSize(25);
        String heading = story == null ? "Valparaíso" : story;
        // Drops one trailing character at a time until the heading fits within 670 px, keeping at
        // least one character.
        while (ink.measureText(heading) > 670 && heading.length() > 1)
            heading = heading.substring(0, heading.length() - 1);
        canvas.drawText(heading, 24, 1061, ink);
        ink.setTextSize(21);
        canvas.drawText("Archivo Costero", 24, 1098, ink);
        canvas.drawText("Memorias del Puerto", 24, 1127, ink);
        canvas.drawText("www.archivo-costero.example", 24, 1156, ink);
        return bitmap;
    }
}
