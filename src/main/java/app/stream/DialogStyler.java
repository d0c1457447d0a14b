/*
 * Gives the download screen's light menu sheet its fixed title and accent colours, and passes
 * sizing, text creation and menu rows on to the DownloadActivity it holds. Code that builds the
 * sheet then needs only this one object.
 */
package app.stream;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannetra.videoload.DownloadActivity;

/** Colours and pieces of the light menu sheet of the download screen. */
public final class DialogStyler {
    public final DownloadActivity activity;
    public final int titleColor = Color.rgb(15, 23, 42);
    public final int accentColor = Color.rgb(37, 99, 235);

    public DialogStyler(DownloadActivity activity) {
        this.activity = activity;
    }

    /**
     * Goes through the activity, so sizes follow the screen density the activity converts with.
     */
    public final int dp(int value) {
        return activity.dpToPx(value);
    }

    public final TextView createText(int size, int color, String text) {
        return activity.createTextView(size, color, text);
    }

    /** A rounded card of the given colour. */
    public final GradientDrawable createBackground(int color) {
        // Each call builds a new drawable, so recolouring one card leaves the others unchanged.
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dp(14));
        return background;
    }

    public final void addMenuItem(LinearLayout menu, int iconResId, String label, int color, Runnable action) {
        // Rows added here always pass false for addMenuRow's flag argument.
        activity.addMenuRow(menu, iconResId, label, color, false, action);
    }
}
