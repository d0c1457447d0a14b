/*
 * Static wrappers that stop the window fitting system bars and set how the bars appear and behave.
 */
package app.download;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper {

    public static void disableFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void setSwipeBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    public static void setLightSystemBars(WindowInsetsController controller, int mask) {
        // Only the light status and light navigation bits can change: set bits in mask turn light
        // bars on and clear bits turn them off, so mask 0 turns both off.
        controller.setSystemBarsAppearance(mask,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
