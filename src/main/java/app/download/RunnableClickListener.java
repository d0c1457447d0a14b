/*
 * Runs the stored Runnable on each click. Every kind, including any unlisted value, reaches the
 * same action.run(), so kind does not change what happens.
 */
package app.download;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {

    /**
     * This must be non-null, since each branch calls it without a check.
     */
    public final Runnable action;
    public final int kind;

    public RunnableClickListener(Runnable action, int kind) {
        this.kind = kind;
        this.action = action;
    }
    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
                final Runnable action = this.action;
                action.run();
                return;
            }
            case 1: {
                final Runnable action = this.action;
                action.run();
                return;
            }
            case 2: {
                final Runnable action = this.action;
                action.run();
                return;
            }
            case 3: {
                final Runnable action = this.action;
                action.run();
                return;
            }
            case 4: {
                final Runnable action = this.action;
                action.run();
                return;
            }
            default: {
                final Runnable action = this.action;
                action.run();
            }
        }
    }
}
