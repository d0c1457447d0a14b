/*
 * Click listener for DualVideoPlayerActivity: mode 0 toggles between landscape and portrait, and
 * any other mode finishes the activity.
 */
package app.download;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;

import com.lannetra.videoload.DualVideoPlayerActivity;

public final class PlayerButtonListener implements View.OnClickListener {

    public final int mode;
    public final DualVideoPlayerActivity activity;

    public PlayerButtonListener(DualVideoPlayerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0 -> {
                // Any orientation other than landscape switches to sensor landscape, and landscape
                // switches to sensor portrait; either way the sensor can still flip the screen
                // within that orientation.
                activity.setRequestedOrientation(activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
            default -> {
                activity.finish();
            }
        }
    }
}
