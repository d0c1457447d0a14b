package app.util;

import app.download.BrowserTab;

import com.lannetra.videoload.MainActivity;

/**
 * Posted to the UI thread when a tab's link count changes. Only the current tab's count reaches
 * the detect button.
 */
public final class CountUpdateRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final BrowserTab entry;
    public final int count;

    public CountUpdateRunnable(MainActivity activity, BrowserTab entry, int count, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.entry = entry;
        this.count = count;
    }

    @Override
    public final void run() {
        if (activity.tabs.isActiveTab(entry)) activity.updateDetectFab(count);
    }
}
