package app.download;

import com.lannetra.videoload.MainActivity;

/**
 * Tells the activity how many links a tab's registry holds. host is the activity and entry the
 * tab, read by LinkRegistry when its count changes.
 */
public final class LinkCountListener {
    public final Object host;
    public final Object entry;

    public LinkCountListener(MainActivity host, BrowserTab entry) {
        this.host = host;
        this.entry = entry;
    }
}
