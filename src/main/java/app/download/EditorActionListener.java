/*
 * Handles an editor action by mode. Mode 0 submits a SearchBar, and any other mode makes a
 * MainActivity navigate from its address bar. Both paths return true, so the action counts as
 * handled.
 */
package app.download;

import android.view.KeyEvent;
import android.widget.TextView;

import com.lannetra.videoload.MainActivity;

public final class EditorActionListener implements TextView.OnEditorActionListener {

   public final int mode;
   /**
    * Cast by mode: it must be a SearchBar for mode 0 and a MainActivity otherwise.
    */
   public final KeyEvent.Callback target;

   public EditorActionListener(KeyEvent.Callback target, int mode) {
      this.mode = mode;
      this.target = target;
   }

   @Override
   public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      switch(this.mode) {
         case 0:
            ((SearchBar)this.target).submit();
            return true;
         default:
            MainActivity activity = (MainActivity)this.target;
            activity.navigateFromAddressBar();
            return true;
      }
   }
}
