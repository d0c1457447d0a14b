/*
 * Turns touch gestures on the video into PlaybackControl calls and keeps per-gesture state in a
 * shared ZoomTouchListener. onDown records the starting position, volume and brightness and resets
 * touchMode. onScroll then picks a mode once and applies the drag relative to those saved values,
 * so onDown must run at the start of each gesture. A single tap toggles the controls, and a double
 * tap seeks or toggles playback, or only toggles the controls while locked.
 */
package app.download;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
   public final ZoomTouchListener gestureState;
   public final PlaybackControl controls;

   public GestureListener(ZoomTouchListener gestureState, PlaybackControl controls) {
      this.gestureState = gestureState;
      this.controls = controls;
  }

  @Override
  public final boolean onDoubleTap(MotionEvent event) {
      PlaybackControl controls = this.controls;
      boolean handled;
      if (controls.isLocked()) {
         controls.toggleControls();
         handled = true;
      } else {
         float width;
         // Without an anchor view the width is 1, so the thirds are taken on a unit width; for
         // example, a tap at x=50 seeks forward.
         if (gestureState.anchorView == null) {
            width = 1.0F;
         } else {
            width = (float)gestureState.anchorView.getWidth();
         }

         // If not locked, a double tap in the left third calls seekBy(-10000), in the right
         // third seekBy(10000) and in the middle togglePlayback().
         if (event.getX() < width / 3.0F) {
            controls.seekBy(-10000);
            handled = true;
         } else if (event.getX() > width * 2.0F / 3.0F) {
            controls.seekBy(10000);
            handled = true;
         } else {
            controls.togglePlayback();
            handled = true;
         }
      }

      return handled;
  }

  @Override
  public final boolean onDown(MotionEvent event) {
      ZoomTouchListener state = this.gestureState;
      state.touchMode = 0;
      // scrubPosition starts equal to startPosition, so it holds the current position until a
      // horizontal drag moves it.
      state.scrubPosition = state.startPosition = this.controls.getPosition();
      state.startVolume = this.controls.getVolume();
      state.startBrightness = this.controls.getBrightness();
      return true;
  }

  @Override
  public final boolean onScroll(MotionEvent start, MotionEvent end, float distanceX, float distanceY) {
      PlaybackControl controls = this.controls;
      boolean handled = false;
      // The method returns false when controls are locked, when either event is null or when there
      // is no anchor view.
      if (!controls.isLocked()) {
         if (start != null) {
            if (end != null) {
               if (this.gestureState.anchorView != null) {
                  float dx = end.getX() - start.getX();
                  float dy = end.getY() - start.getY();
                  int touchMode = this.gestureState.touchMode;
                  if (touchMode == 0) {
                     // The mode is fixed once movement exceeds scrollThreshold: horizontal gives
                     // 1, vertical on the right half gives 2 and on the left half gives 3. Later
                     // movement keeps it.
                     if (Math.max(Math.abs(dx), Math.abs(dy)) < this.gestureState.scrollThreshold) {
                        // Returning here leaves touchMode at 0, so the next scroll event checks
                        // the threshold again.
                        return false;
                     }

                     // A tie between dx and dy counts as horizontal.
                     if (Math.abs(dx) >= Math.abs(dy)) {
                        this.gestureState.touchMode = 1;
                     } else if (start.getX() >= this.gestureState.anchorView.getWidth() / 2.0F) {
                        this.gestureState.touchMode = 2;
                     } else {
                        this.gestureState.touchMode = 3;
                     }

                     touchMode = this.gestureState.touchMode;
                  }

                  handled = true;
                  if (touchMode == 1) {
                     int max = Math.max(0, controls.getDuration());
                     // A drag across the full width covers a third of the duration, clamped to 30
                     // s..120 s. For example, 600000 ms gives 200000, which is clamped to 120000;
                     // a 500 px drag on a 1000 px view then moves 60000 ms from startPosition.
                     int range = Math.min(120000, Math.max(30000, max / 3));
                     int startPosition = this.gestureState.startPosition;
                     int target = Math.round(dx / Math.max(1.0F, this.gestureState.anchorView.getWidth()) * range) + startPosition;
                     // The target is clamped to 0..duration, stored in scrubPosition and only
                     // previewed here.
                     controls.previewPosition(this.gestureState.scrubPosition = Math.max(0, Math.min(target, max)));
                  } else if (touchMode == 2) {
                     // dy is negated because screen y grows downward, so dragging up raises the
                     // level. For example, a 250 px upward drag on a 1000 px view gives 0.25; with
                     // a maximum volume of 15, round(3.75)=4 is added to startVolume.
                     float fraction = -dy / Math.max(1.0F, this.gestureState.anchorView.getHeight());
                     int startLevel = this.gestureState.startVolume;
                     // The new value is clamped to 0..getMaxVolume().
                     controls.setVolume(Math.max(0, Math.min(Math.round(fraction * controls.getMaxVolume()) + startLevel, controls.getMaxVolume())));
                  } else if (touchMode == 3) {
                     float fraction = -dy / Math.max(1.0F, this.gestureState.anchorView.getHeight());
                     // The fraction is added directly to the starting brightness, and the result
                     // is clamped to 0.02..1.0.
                     controls.setBrightness(Math.max(0.02F, Math.min(this.gestureState.startBrightness + fraction, 1.0F)));
                  }
               }
            }
         }
      }

      return handled;
  }

  @Override
  public final boolean onSingleTapConfirmed(MotionEvent event) {
      this.controls.toggleControls();
      return true;
  }
}
