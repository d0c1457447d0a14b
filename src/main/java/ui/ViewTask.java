package ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * A delayed action on one view. Kind 8 takes a transient notice off the screen.
 */
public final class ViewTask implements Runnable {
    public final int kind;
    public final View view;

    public ViewTask(int kind, View view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }
}
