/*
 * Holds the zoom scale and pinch state for a view and registers a layout listener on it at
 * construction. clampTranslation limits the view's translation so the scaled view cannot be moved
 * past its parent's edges.
 */
package app.download;

import android.view.View;

public final class PanZoomHelper {
    public final View view;
    public final callback.ActivityHost listener;
    public float scale = 1f;
    public float lastSpan;
    public float lastCenterX;
    public float lastCenterY;
    public boolean pinching;

    public PanZoomHelper(View view, callback.ActivityHost listener) {
        this.view = view;
        this.listener = listener;
        this.view.addOnLayoutChangeListener(new PanZoomLayoutListener(this));
    }


    public void clampTranslation() {
        if (!(view.getParent() instanceof View)) return;
        View parent = (View) view.getParent();
        // Example: a 1000 px wide view at scale 2 in a 1000 px parent gives maxX = (2000 - 1000) /
        // 2 = 500, so translationX stays within -500 to 500; a view that fits inside its parent
        // gets 0 and is held centred.
        float maxX = Math.max(0f, (view.getWidth() * scale - parent.getWidth()) / 2f);
        float maxY = Math.max(0f, (view.getHeight() * scale - parent.getHeight()) / 2f);
        view.setTranslationX(Math.max(-maxX, Math.min(maxX, view.getTranslationX())));
        view.setTranslationY(Math.max(-maxY, Math.min(maxY, view.getTranslationY())));
    }
}
