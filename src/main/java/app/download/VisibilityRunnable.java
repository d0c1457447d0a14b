/*
 * Delayed hide task for DualPlayerOverlay. Action 0 removes the toast view from layout with GONE;
 * any other action hides the player controls.
 */
package app.download;

import android.view.View;

public final class VisibilityRunnable implements Runnable {
    public final int action;
    public final DualPlayerOverlay host;

    public VisibilityRunnable(DualPlayerOverlay host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                this.host.toastView.setVisibility(View.GONE);
                return;
            default:
                this.host.setControlsVisible(false);
                return;
        }
    }
}
