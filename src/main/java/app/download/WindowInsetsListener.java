/*
 * Forwards inset changes to WindowUtils.applyInsets, choosing the owner type by mode. Mode 0 casts
 * the owner to MainActivity and passes whether a custom view is showing, along with its negation.
 * Any other mode casts it to VideoPlayerActivity and passes its fullscreen flag and false. The
 * insets are returned unconsumed, so child views still receive them.
 */
package app.download;

import android.view.View;
import android.view.WindowInsets;

import com.lannetra.videoload.MainActivity;
import com.lannetra.videoload.VideoPlayerActivity;

// 内边距与安全区域处理
public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    public final BaseActivity owner;
	public final int mode;
    public WindowInsetsListener(BaseActivity owner, int mode) {
	    this.mode = mode;
        this.owner = owner;
    }

    @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
		if (mode==0) {
			MainActivity main=(MainActivity)owner;
			WindowUtils.applyInsets(view, insets, main.customView != null, main.customView == null);
		} else {
			VideoPlayerActivity player=(VideoPlayerActivity)owner;
			WindowUtils.applyInsets(view, insets, player.fullscreen, false);
		}
        return insets;
    }
}
