// Stand-in for a piece of the outside media library (Media3's DefaultMediaSourceFactory, shrunk and
// renamed).
package q;

import android.content.Context;

public final class DefaultMediaSourceFactory {
    public final Context a;
    public final c0.a_2 b;

    public DefaultMediaSourceFactory(Context context, c0.a_2 extractorsFactory) {
        a = context;
        b = extractorsFactory;
    }

    /** createMediaSource */
    public ProgressiveMediaSource d(c.MediaItem mediaItem) {
        return new ProgressiveMediaSource(mediaItem, b);
    }
}
