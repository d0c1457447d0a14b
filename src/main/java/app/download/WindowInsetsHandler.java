/*
 * Insets listener that passes the view and insets to WindowUtils.applyInsets with a flag pair
 * chosen by kind, then returns the same insets unchanged.
 */
package app.download;

import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsHandler implements View.OnApplyWindowInsetsListener {

    public final int kind;

    public WindowInsetsHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        switch (kind) {
            case 0:
                WindowUtils.applyInsets(view, windowInsets, false, true);
                return windowInsets;
            // Any kind other than 0 uses the reverse flag pair, true then false.
            default:
                WindowUtils.applyInsets(view, windowInsets, true, false);
                return windowInsets;
        }
    }
}
