package app.download;

import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannetra.videoload.VideoPlayerActivity;

/** Splits the playback controls into a left and a right group and rearranges them when the orientation changes. */
public final class ResponsiveControlBar extends LinearLayout {
    public final LinearLayout leftRow;
    public final LinearLayout centerRow;
    public final LinearLayout rightRow;
    public final View timeView;
    public final View favoriteButton;
    public final View markToolsButton;

    /**
     * The three centre buttons share their row equally. The bar is the left row, then the fixed 46
     * dp play/pause view, then the right row, and the two rows split the remaining width.
     */
    public ResponsiveControlBar(
            VideoPlayerActivity activity,
            TextView timeView,
            ImageButton favoriteButton,
            TextView playPauseView,
            ImageButton markToolsButton,
            TextView speedView,
            TextView scaleView,
            ImageButton fullscreenButton) {
        super(activity);
        this.timeView = timeView;
        this.favoriteButton = favoriteButton;
        this.markToolsButton = markToolsButton;
        setGravity(Gravity.CENTER_VERTICAL);
        leftRow = new LinearLayout(getContext());
        leftRow.setGravity(Gravity.CENTER_VERTICAL);
        centerRow = new LinearLayout(getContext());
        centerRow.setGravity(Gravity.CENTER_VERTICAL);
        rightRow = new LinearLayout(getContext());
        rightRow.setGravity(Gravity.CENTER_VERTICAL);
        centerRow.addView(speedView, new LinearLayout.LayoutParams(0, toPixels(42), 1));
        centerRow.addView(scaleView, new LinearLayout.LayoutParams(0, toPixels(42), 1));
        centerRow.addView(fullscreenButton, new LinearLayout.LayoutParams(0, toPixels(42), 1));
        addView(leftRow, new LinearLayout.LayoutParams(0, toPixels(42), 1));
        addView(playPauseView, new LinearLayout.LayoutParams(toPixels(46), toPixels(42)));
        addView(rightRow, new LinearLayout.LayoutParams(0, toPixels(42), 1));
        // The initial layout follows the current orientation. Later changes come through
        // onConfigurationChanged.
        applyOrientation(getResources().getConfiguration().orientation);
    }

    public final void applyOrientation(int orientation) {
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Both rows are emptied first because a view can have only one parent, and each branch
        // re-adds the same views.
        leftRow.removeAllViews();
        rightRow.removeAllViews();
        // In landscape, the time and both buttons sit at the left, and a spacer pushes the fixed
        // 156 dp centre group to the far right.
        if (landscape) {
            leftRow.addView(timeView, new LayoutParams(toPixels(108), toPixels(42)));
            leftRow.addView(favoriteButton, new LayoutParams(toPixels(44), toPixels(42)));
            leftRow.addView(markToolsButton, new LayoutParams(toPixels(44), toPixels(42)));
            leftRow.addView(new View(getContext()), new LayoutParams(0, toPixels(42), 1));
            rightRow.addView(new View(getContext()), new LayoutParams(0, toPixels(42), 1));
            rightRow.addView(centerRow, new LayoutParams(toPixels(156), toPixels(42)));
        } else {
            // In portrait, the time stretches, the mark tools button moves to the right row, and
            // the centre group takes the remaining width.
            leftRow.addView(timeView, new LayoutParams(0, toPixels(42), 1));
            leftRow.addView(favoriteButton, new LayoutParams(toPixels(44), toPixels(42)));
            leftRow.addView(new View(getContext()), new LayoutParams(toPixels(12), toPixels(42)));
            rightRow.addView(new View(getContext()), new LayoutParams(toPixels(12), toPixels(42)));
            rightRow.addView(markToolsButton, new LayoutParams(toPixels(44), toPixels(42)));
            rightRow.addView(centerRow, new LayoutParams(0, toPixels(42), 1));
        }
    }

    /**
     * For example, 42 dp at density 2.75 is 115.5, which rounds to 116 px.
     */
    public final int toPixels(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Re-arranges the rows in place when the configuration changes without the view being
     * recreated.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig.orientation);
    }
}
