/*
 * Handles a switch change by mode. Mode 0 saves sync_gallery in a MainActivity's settings,
 * disables the switch and runs GallerySyncOrProbeTask on a named background thread. Any other mode
 * enables or disables an EditText to match the checkbox.
 */
package app.download;

import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.lannetra.videoload.MainActivity;

/**
    Handles the gallery sync switch and toggles an input field with a checkbox.
 */
public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    /**
     * The target is cast according to the mode, so it must be a MainActivity for mode 0 and an
     * EditText otherwise.
     */
    public final KeyEvent.Callback target;

    public CheckedChangeListener(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        switch(this.mode) {
            case 0:
                MainActivity activity = (MainActivity)this.target;
                int flags = MainActivity.NO_FLAGS;
                // apply() writes in the background; the preference is saved before the thread
                // starts.
                activity.getSharedPreferences("settings", 0).edit().putBoolean("sync_gallery", checked).apply();
                // The switch stays disabled from this point; the button and the new state are
                // passed to the task.
                compoundButton.setEnabled(false);
                new Thread(new GallerySyncOrProbeTask(activity, checked, compoundButton), "update-gallery-setting").start();
                break;
            default:
                ((EditText) target).setEnabled(checked);
                break;
        }
    }
}
