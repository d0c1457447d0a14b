/*
 * Hides part of the VideoPlayerActivity UI when it runs. Mode 0 hides the playback controls, and
 * any other mode sets the overlay text view to GONE.
 */
package app.download;

import android.view.View;

import com.lannetra.videoload.VideoPlayerActivity;

public final class ControlsHideRunnable implements Runnable {

   public final int mode;
   public final VideoPlayerActivity activity;

   public ControlsHideRunnable(VideoPlayerActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0:
            this.activity.setControlsVisible(false);
            return;
         default:
            View overlayView = this.activity.overlayText;
            // The overlay may not exist, and in that case nothing happens.
            if (overlayView != null) {
               overlayView.setVisibility(View.GONE);
            }
            return;
      }
   }
}
