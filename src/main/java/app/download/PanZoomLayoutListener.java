package app.download;

import android.view.View;

/**
 * Clamps the pan again whenever the zoomed view's layout changes, so a resize never leaves it
 * panned past its bounds.
 */
public final class PanZoomLayoutListener implements View.OnLayoutChangeListener {
    public final PanZoomHelper helper;

    public PanZoomLayoutListener(PanZoomHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        helper.clampTranslation();
    }
}
