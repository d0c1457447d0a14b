/*
 * Runnable built from a MainActivity; run only reads MainActivity.launchCount.
 */
package app.download;

import com.lannetra.videoload.MainActivity;

public final class UpgradeProAction implements Runnable {
    public UpgradeProAction(MainActivity mainActivity) {}

    @Override
    public final void run() {
        int unused = MainActivity.launchCount;
    }
}
