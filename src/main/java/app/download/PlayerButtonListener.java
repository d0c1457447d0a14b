package app.download;

import android.view.View;

import com.lannetra.videoload.DualVideoPlayerActivity;

public final class PlayerButtonListener implements View.OnClickListener {

    public final int mode;
    public final DualVideoPlayerActivity activity;

    public PlayerButtonListener(DualVideoPlayerActivity dualVideoPlayerActivity, int i) {
        this.mode = i;
        this.activity = dualVideoPlayerActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.mode;
        DualVideoPlayerActivity dualVideoPlayerActivity = this.activity;
        switch (i) {
            case 0 -> {
                int i2 = DualVideoPlayerActivity.defaultFlags;
                // Orientation 2 is landscape. Requests sensor-portrait (7) when already landscape,
                // otherwise sensor-landscape (6).
                dualVideoPlayerActivity.setRequestedOrientation(dualVideoPlayerActivity.getResources().getConfiguration().orientation != 2 ? 6 : 7);
            }
            // Any mode other than 0 closes the player.
            default -> {
                int i3 = DualVideoPlayerActivity.defaultFlags;
                dualVideoPlayerActivity.finish();
            }
        }
    }
}
