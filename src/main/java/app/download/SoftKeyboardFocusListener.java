/*
 * Focus listener that resets the main activity's address-bar editing state when the watched view
 * loses focus.
 */
package app.download;

import android.view.View;

import com.lannetra.videoload.MainActivity;

public final class SoftKeyboardFocusListener implements View.OnFocusChangeListener {

    public final MainActivity activity;

    public SoftKeyboardFocusListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean focused) {
        // losing focus ends editing and cancels the pending keyboard request
        if (!focused) {
            activity.addressEditing = false;
            activity.addressBar.removeCallbacks(activity.showImeRunnable);
            // Turning off show-on-focus stops the keyboard from reappearing when the bar next
            // gains focus.
            activity.addressBar.setShowSoftInputOnFocus(false);
        }
    }
}
