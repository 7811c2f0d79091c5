/*
 * Draws a guidance overlay whose look depends on one of six states set through show: a three-lamp
 * signal at the upper right plus a central panel for the state. show restarts the state timer only
 * when the state changes. That timer drives the lamp pulse and decides when the large MATCH panel
 * shrinks to a banner.
 */
package cl.valparaiso.mirada;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

/** Guía visual con semáforo de estado y mensajes grandes. */
public final class GuideHud extends View {
    public static final int SEARCH = 0, NEAR = 1, STOP = 2, ADJUST = 3, MATCH = 4, WAIT = 5;
    private int state = WAIT, progress = 0; private String arrow = ""; private long started = System.currentTimeMillis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GuideHud(Context c) { super(c); setClickable(false); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
    public void show(int s, int p, String guidance) {
        if (state != s) { state = s; started = System.currentTimeMillis(); }
        // Progress is clamped to 0..360 and read as the degrees of the progress arc. A null
        // guidance becomes an empty string so arrow() can call equals on it.
        progress = Math.max(0, Math.min(360, p)); arrow = guidance == null ? "" : guidance; invalidate();
    }
    public void progress(int p) { progress = Math.max(0, Math.min(360, p)); invalidate(); }
    /**
     * Each helper sets style and colour first because the shared Paint keeps whatever the previous
     * draw left.
     */
    private void fill(int c) { paint.setStyle(Paint.Style.FILL); paint.setColor(c); }
    private void text(Canvas canvas, String t, float x, float y, float size, int color) {
        fill(color); paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD)); paint.setTextSize(size);
        paint.setShadowLayer(5f, 0, 2, 0xDD000000); canvas.drawText(t, x, y, paint); paint.clearShadowLayer();
    }
    private void disk(Canvas canvas, float x, float y, float radius, int color) { fill(color); canvas.drawCircle(x, y, radius, paint); }
    private void panel(Canvas canvas, float l, float t, float r, float b, int color) { fill(color); canvas.drawRoundRect(l, t, r, b, 22, 22, paint); }
    private void arrow(Canvas canvas, float x, float y, float size, String guidance) {
        // DERECHA, ABAJO and IZQUIERDA rotate by 90, 180 and 270 degrees. Any other string leaves
        // the arrow pointing up, matching the path below with its tip at -size.
        canvas.save(); canvas.translate(x, y); canvas.rotate(
                guidance.equals("DERECHA") ? 90 : guidance.equals("ABAJO") ? 180 : guidance.equals("IZQUIERDA") ? 270 : 0);
        Path p = new Path(); p.moveTo(0, -size); p.lineTo(size * .7f, 0); p.lineTo(size * .3f, 0);
        p.lineTo(size * .3f, size * .8f); p.lineTo(-size * .3f, size * .8f); p.lineTo(-size * .3f, 0); p.lineTo(-size * .7f, 0); p.close();
        fill(0xDDFFFFFF); paint.setShadowLayer(12f, 0, 0, 0xEE000000); canvas.drawPath(p, paint); paint.clearShadowLayer(); canvas.restore();
    }
    @Override protected void onDraw(Canvas c) {
        super.onDraw(c); float w = getWidth(), h = getHeight(); if (w < 1 || h < 1) return;
        // pulse swings between 0 and 1 with a period of 2π×180 ≈ 1131 ms, counted from the last
        // state change.
        float u = Math.min(w, h); float pulse = (float) (.5 + .5 * Math.sin((System.currentTimeMillis() - started) / 180.0));
        float sx = w * .87f, sy = h * .26f, sr = u * .048f; panel(c, sx - sr * 1.55f, sy - sr * 3.4f, sx + sr * 1.55f, sy + sr * 3.4f, 0x7700182A);
        int[] colors = {0xFFE74742, 0xFFFFC647, 0xFF20CE74};
        for (int i = 0; i < 3; i++) {
            // The top lamp lights for STOP, ADJUST and MATCH, the middle one for NEAR and WAIT,
            // and the bottom one for SEARCH; the lamps sit 1.9 radii apart around sy.
            boolean on = (i == 0 && (state == STOP || state == ADJUST || state == MATCH))
                    || (i == 1 && (state == NEAR || state == WAIT)) || (i == 2 && state == SEARCH);
            int color = colors[i]; float by = sy + (i - 1) * sr * 1.9f; disk(c, sx, by, sr, on ? color : 0x663D5060);
            // The halo keeps the lamp's RGB with a fixed 0x99 alpha, and its radius grows from
            // 1.17 to 1.40 lamp radii with the pulse.
            if (on) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(sr * .15f); paint.setColor((color & 0xFFFFFF) | 0x99000000); c.drawCircle(sx, by, sr * (1.17f + pulse * .23f), paint); }
        }
        if (state == SEARCH || state == WAIT) {
            float cx = w * .5f, cy = h * .34f, r = u * .22f; fill(0x66001730); c.drawCircle(cx, cy, r * 1.2f, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(u * .020f); paint.setColor(0xBBEAFFFF);
            c.drawArc(cx - r, cy - r, cx + r, cy + r, -90, 300, false, paint); paint.setColor(0xFF21D374);
            // The track spans 300 degrees from the top, yet the progress arc may sweep up to 360.
            // The 2-degree minimum keeps a dot visible at zero.
            c.drawArc(cx - r, cy - r, cx + r, cy + r, -90, Math.max(2, progress), false, paint);
            arrow(c, cx + r * .92f, cy - r * .53f, u * .055f, "DERECHA");
            text(c, "360°", cx, cy + u * .04f, u * .15f, Color.WHITE);
            text(c, state == WAIT ? "PREPARANDO CÁMARA" : "GIRA", cx, cy + r + u * .13f, u * .065f, Color.WHITE);
        } else if (state == NEAR) {
            panel(c, w * .08f, h * .35f, w * .92f, h * .56f, 0xAA785000); float cx = w * .5f;
            text(c, "HAY UNA SEÑAL", cx, h * .42f, u * .075f, Color.WHITE); text(c, "MÁS DESPACIO", cx, h * .50f, u * .090f, Color.WHITE);
        } else if (state == STOP || state == ADJUST || state == MATCH) {
            // For the first 1700 ms after entering MATCH the large panel with rays is shown; after
            // that only a small banner stays near the bottom.
            if (state == MATCH && System.currentTimeMillis() - started > 1700) {
                panel(c, w * .21f, h * .70f, w * .79f, h * .79f, 0x99006145); text(c, "✓ MATCH", w * .5f, h * .765f, u * .083f, Color.WHITE);
            } else if (state == MATCH) {
                panel(c, w * .06f, h * .33f, w * .94f, h * .62f, 0xB3006145); float cxm = w * .5f, cym = h * .47f;
                // Sixteen rays are spaced π/8 apart, and their inner radius moves between 0.25u
                // and 0.28u with the pulse.
                for (int i = 0; i < 16; i++) { double a = i * Math.PI / 8; float r1 = (.03f * pulse + .25f) * u, r2 = r1 + u * .06f; paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(u * .01f); paint.setColor(0xAAFFDB6D); c.drawLine(cxm + (float) Math.cos(a) * r1, cym + (float) Math.sin(a) * r1, cxm + (float) Math.cos(a) * r2, cym + (float) Math.sin(a) * r2, paint); }
                text(c, "✓ MATCH", cxm, h * .48f, u * .14f, Color.WHITE); text(c, "¡DESCUBRISTE EL PASADO!", cxm, h * .56f, u * .059f, 0xFFFFDF87);
            } else { panel(c, w * .08f, h * .23f, w * .92f, h * .38f, 0xB3B42325); text(c, "DETENTE", w * .5f, h * .32f, u * .12f, Color.WHITE);
            // ADJUST shows the arrow with the raw guidance string beneath it, while STOP shows a
            // fixed text instead.
            if (state == ADJUST) { panel(c, w * .18f, h * .53f, w * .82f, h * .73f, 0x6600182A); arrow(c, w * .5f, h * .58f, u * .09f, arrow); text(c, arrow, w * .5f, h * .70f, u * .077f, Color.WHITE); }
            else text(c, "YA ESTÁS CERCA", w * .5f, h * .64f, u * .072f, Color.WHITE); }
        }
        // Scheduling the next draw from onDraw keeps the pulse animating without outside
        // invalidation, for as long as the view keeps being drawn.
        postInvalidateDelayed(90);
    }
}
