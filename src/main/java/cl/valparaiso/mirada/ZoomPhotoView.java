/*
 * Shows a bitmap that can be pinched to zoom between 1× and 6×, dragged to pan and double-tapped
 * to reset. Each event goes to the ScaleGestureDetector first, then onTouchEvent handles taps and
 * one-finger drags; both paths update zoom and offsets and finish in apply, which clamps the
 * offsets and sets the view's own scale and translation.
 */
package cl.valparaiso.mirada;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

final class ZoomPhotoView extends ImageView {
    private final ScaleGestureDetector scaleDetector;
    private float zoom = 1f, offsetX, offsetY, lastX, lastY;
    private long lastTap;
    private boolean dragging;

    ZoomPhotoView(Context context, Bitmap bitmap) {
        super(context);
        setImageBitmap(bitmap);
        setScaleType(ScaleType.FIT_CENTER);
        setBackgroundColor(0xff101820);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                zoom = Math.max(1f, Math.min(6f, zoom * detector.getScaleFactor()));
                apply();
                return true;
            }
        });
    }

    private void apply() {
        // Scaling about the centre grows each side by size × (zoom − 1) / 2, so larger offsets
        // would expose background; at zoom 1 the limit is 0 and panning is disabled.
        float limitX = getWidth() * (zoom - 1f) / 2f, limitY = getHeight() * (zoom - 1f) / 2f;
        offsetX = Math.max(-limitX, Math.min(limitX, offsetX));
        offsetY = Math.max(-limitY, Math.min(limitY, offsetY));
        setScaleX(zoom); setScaleY(zoom); setTranslationX(offsetX); setTranslationY(offsetY);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            long now = System.currentTimeMillis();
            if (now - lastTap < 300) { zoom = 1f; offsetX = offsetY = 0; apply(); }
            // Raw screen coordinates are used because the view's own translation would move
            // event-local coordinates during a drag.
            lastTap = now; lastX = event.getRawX(); lastY = event.getRawY(); dragging = true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && dragging && !scaleDetector.isInProgress()) {
            offsetX += event.getRawX() - lastX; offsetY += event.getRawY() - lastY;
            apply(); lastX = event.getRawX(); lastY = event.getRawY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // After a finger lifts from a multi-touch gesture, panning stays off until the next
            // first touch, so the remaining finger cannot jump the image.
            dragging = false;
        }
        return true;
    }
}
