/*
 * Click handler for one pane of the dual video player, with action choosing the behaviour. Action
 * 0 toggles the favorite flag in the database and mirrors it in the panes, 1 toggles playback, 2
 * toggles mute, and any other value resets pan and zoom. Most branches end by rescheduling the
 * hiding of the controls.
 */
package app.download;

import android.view.View;

import com.cjcj.videoload.R;
import com.lannetra.videoload.DualVideoPlayerActivity;

public final class PaneActionListener implements View.OnClickListener {
    public final int action;
    public final DualPlayerOverlay overlay;

    public PaneActionListener(DualPlayerOverlay overlay, int action) {
        this.action = action;
        this.overlay = overlay;

    }

    public final void onClick(View view) {
        int action = this.action;
        DualPlayerOverlay overlay = this.overlay;

        switch (action) {
            case 0:
                {
                    DualVideoPlayerActivity activity = overlay.activity;
                    // The record is reloaded from the database before the flag is flipped and
                    // saved, so the toggle starts from the stored value; if no record is found,
                    // nothing happens.
                    DownloadRecord stored = activity.videoDatabase.findById(overlay.item.id);
                    if (stored != null) {
                        stored.favorite = !stored.favorite;
                        activity.videoDatabase.save(stored);
                        // Both slots are checked because the same video can be open in both panes,
                        // and each matching pane gets the stored value and a refreshed icon.
                        DualPlayerOverlay[] slots = new DualPlayerOverlay[]{
                                activity.firstSlot,
                                activity.secondSlot
                        };
                        for (int i = 0; i < 2; i++) {
                            DualPlayerOverlay slot = slots[i];
                            if (slot.item.id == overlay.item.id) {
                                slot.item.favorite = stored.favorite;
                                slot.updateFavoriteIcon();
                            }
                        }
                        // The message reads overlay.item.favorite, which the loop updates when
                        // this overlay is one of the two slots.
                        int messageResId = overlay.item.favorite ? 
                                R.string.marked_special_favorite : 
                                R.string.unmarked_special_favorite;
                        overlay.showOverlayMessage(activity.getString(messageResId));
                        overlay.setControlsVisible(true);
                        overlay.scheduleHideControls();
                    }
                }
                break;

            case 1:
                overlay.togglePlayback();
                break;

            case 2:
                // The flag is flipped before applyVolume and the icon update so that both use the
                // new state.
                overlay.muted = !overlay.muted;
                overlay.applyVolume();
                overlay.updateMuteIcon();
                overlay.showOverlayMessage(overlay.activity.getString(
                        overlay.muted ? R.string.pane_muted : R.string.pane_unmuted));
                overlay.scheduleHideControls();
                break;

            default:
                {
                    PanZoomHelper zoomHelper = overlay.zoomer;
                    // Scale returns to 1 and translation to 0, then the listener is told the new
                    // scale so that dependent UI matches.
                    zoomHelper.scale = 1.0f;
                    zoomHelper.view.setScaleX(1.0f);
                    zoomHelper.view.setScaleY(1.0f);
                    zoomHelper.view.setTranslationX(0.0f);
                    zoomHelper.view.setTranslationY(0.0f);
                    zoomHelper.listener.onScaleChanged(zoomHelper.scale);

                    overlay.scheduleHideControls();
                }
                break;
        }

    }
}
