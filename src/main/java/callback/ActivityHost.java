package callback;

import app.download.DualPlayerOverlay;

import com.cjcj.videoload.R;
import com.lannetra.videoload.VideoPlayerActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Holds an owner for the views that call back into it; kind fixes the owner's type. As the pan and
 * zoom listener, kind 3 (a dual player pane) and kind 7 (the player) show the zoom factor. Kind 4
 * is the ticket of a VideoTextureView waiting for its TS index.
 */
public final class ActivityHost {
    public final int kind;
    public final Object owner;

    public ActivityHost(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    public void onScaleChanged(float scale) {
        // 1.25 shows as "1.2×" and 1 as "1×".
        String label = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(scale) + "\u00d7";
        if (kind == 3) {
            ((DualPlayerOverlay) owner).zoomResetButton.setText(label);
        } else {
            // At normal scale the player's button shows fit or fill again.
            VideoPlayerActivity player = (VideoPlayerActivity) owner;
            player.scaleText.setText(scale > 1.01f ? label : player.getString(player.fillScreen ? R.string.fill : R.string.fit));
        }
    }
}
