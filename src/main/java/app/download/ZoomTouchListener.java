/*
 * Handles touches on the player: with two fingers it pinch-zooms and pans the view held by
 * PanZoomHelper, scale kept between 1 and 4. Other touches go to a GestureDetector driving
 * GestureListener, which sets touchMode and scrubPosition for this listener; while a pinch is
 * active the detector gets a synthesized cancel instead. On release a horizontal scrub seeks
 * through PlaybackControl. Pinch handling is skipped when zoomState is null or the controls are
 * locked, and every event is consumed.
 */
package app.download;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class ZoomTouchListener implements View.OnTouchListener {
    public final PlaybackControl controls;
    public final PanZoomHelper zoomState;
    public final GestureDetector gestureDetector;
    /**
     * 12 dp in pixels, e.g. 36 px at density 3.
     */
    public final float scrollThreshold;
    /**
     * 0 means no gesture, and 1 makes ACTION_UP seek to scrubPosition; reset on every up or cancel
     * and when a pinch takes over.
     */
    public int touchMode;
    public int lastAction;
    public float startBrightness;
    public int startPosition;
    public View anchorView;
    public int startVolume;
    public int scrubPosition;

    public ZoomTouchListener(BaseActivity activity, PlaybackControl controls, PanZoomHelper zoom) {
        this.controls = controls;
        this.zoomState = zoom;
        float density = activity.getResources().getDisplayMetrics().density;
        this.scrollThreshold = density * 12f;
        this.gestureDetector = new GestureDetector(activity, new GestureListener(this, controls));
    }

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        this.anchorView = v;
        GestureDetector gd = gestureDetector;
        PlaybackControl controls = this.controls;
        PanZoomHelper pz = zoomState;
        if (pz != null && !controls.isLocked()) {
            View view = pz.view;
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Each gesture starts unpinched, so a lastSpan left over from an earlier gesture
                // is never used for scaling.
                pz.pinching = false;
            }
            if (e.getPointerCount() >= 2) {
                float centerX = v.getLeft() + (e.getX(0) + e.getX(1)) / 2f;
                float centerY = v.getTop() + (e.getY(0) + e.getY(1)) / 2f;
                float span = (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
                // pz.lastSpan holds the previous span, lastCenterX the previous center X, and
                // lastCenterY the previous center Y. The first two-finger event only records
                // them, and `lastSpan > 0` guards the division.
                if (action == MotionEvent.ACTION_MOVE && pz.pinching && pz.lastSpan > 0f) {
                    // E.g. scale 1.5, lastSpan 200 and span 300 give 2.25; spreading further caps
                    // at 4 and pinching in stops at 1.
                    float newScale = Math.max(1f, Math.min(4f, pz.scale * span / pz.lastSpan));
                    float factor = newScale / pz.scale;
                    float tx = view.getTranslationX();
                    float ty = view.getTranslationY();
                    float cx = (float) view.getLeft() + (float) view.getWidth() / 2f;
                    float cy = (float) view.getTop() + (float) view.getHeight() / 2f;
                    // Translation follows the movement of the finger midpoint and also shifts so
                    // the point under the previous midpoint stays in place as the scale changes by
                    // factor about the view's center.
                    view.setTranslationX(tx + centerX - pz.lastCenterX + (pz.lastCenterX - cx - tx) * (1f - factor));
                    view.setTranslationY(ty + centerY - pz.lastCenterY + (pz.lastCenterY - cy - ty) * (1f - factor));
                    pz.scale = newScale;
                    view.setScaleX(pz.scale);
                    view.setScaleY(pz.scale);
                    pz.clampTranslation();
                    pz.listener.onScaleChanged(pz.scale);
                }
                pz.lastCenterX = centerX;
                pz.lastCenterY = centerY;
                pz.lastSpan = span;
                pz.pinching = true;
            }
            boolean wasPinching = pz.pinching;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                pz.pinching = false;
            }
            // While pinching, and on the up or cancel that ends a pinch, the detector receives a
            // copied ACTION_CANCEL so it cannot read the fingers as a tap or scroll; touchMode is
            // reset so no scrub seek follows, and the copy is recycled because obtain allocated
            // it.
            if (wasPinching) {
                MotionEvent cancel = MotionEvent.obtain(e);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                gd.onTouchEvent(cancel);
                cancel.recycle();
                touchMode = 0;
                return true;
            }
        }
        // Returning true for every event keeps the whole gesture coming to this listener.
        gd.onTouchEvent(e);
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            // A horizontal scrub (touchMode 1) seeks to its target at release.
            if (touchMode == 1) {
                controls.seekTo(scrubPosition);
            }
            touchMode = 0;
            return true;
        } else if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            touchMode = 0;
            return true;
        } else {
            return true;
        }
    }
}
