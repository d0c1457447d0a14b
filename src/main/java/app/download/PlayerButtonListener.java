package app.download;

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
                // Orientation 2 is landscape. Requests sensor-portrait (7) when already landscape,
                // otherwise sensor-landscape (6).
                activity.setRequestedOrientation(activity.getResources().getConfiguration().orientation != 2 ? 6 : 7);
            }
            // Any mode other than 0 closes the player.
            default -> {
                activity.finish();
            }
        }
    }
}
