/*
 * Touch listener that asks the given MainActivity to focus its address bar whenever a gesture on
 * the attached view begins with a first finger down.
 */
package app.download;

import android.view.MotionEvent;
import android.view.View;

import com.lannetra.videoload.MainActivity;

public final class ActivityTouchListener implements View.OnTouchListener {

    public final MainActivity activity;

    public ActivityTouchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false leaves the touch unconsumed, so the view still handles it.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.activity.focusAddressBar();
        }
        return false;
    }
}
