/*
 * Predicate whose test depends on mode: mode 0 accepts Bookmarks on one fixed CDN host, and any
 * other mode accepts only an empty int array.
 */
package app.download;

import android.net.Uri;

import java.util.function.Predicate;

public final class UrlFilterPredicate implements Predicate {

    public final int mode;

    public UrlFilterPredicate(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean test(Object candidate) {
        switch (mode) {
            case 0: {
                Bookmark entry = (Bookmark) candidate;
                String url = entry.url;
                // Unparseable URLs and URLs without a host are rejected instead of throwing; host
                // matching ignores case.
                try {
                    Uri uri = Uri.parse(url);
                    String host = uri.getHost();
                    return (host != null && "cdn.sample.example".equalsIgnoreCase(host));
                } catch (Exception e) {
                    return false;
                }
            }
            default:
                int[] keyboardIds = (int[]) candidate;
                return keyboardIds.length == 0;
        }
    }
}
