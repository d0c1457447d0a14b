/*
 * A ScrollView for dialogs whose height is capped by the screen height of the styler's activity.
 */
package app.download;

import android.app.Activity;
import android.view.View;
import android.widget.ScrollView;

import app.stream.DialogStyler;

public final class LimitedHeightScrollView extends ScrollView {
    public final DialogStyler host;

    public LimitedHeightScrollView(DialogStyler dialogStyler, Activity activity) {
        super(activity);
        this.host = dialogStyler;
    }

    // Limits the height to at most 65% of the screen height.
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MIN_VALUE is MeasureSpec.AT_MOST, so shorter content keeps its own height and
        // the incoming height spec is replaced; a 2000 px screen caps the view at 1300 px.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(
                (int)(this.host.activity.getResources().getDisplayMetrics().heightPixels * 0.65f),
                Integer.MIN_VALUE));
    }
}
