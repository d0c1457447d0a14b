// Stand-in for a piece of the outside media library (Media3's DefaultMediaSourceFactory, shrunk and
// renamed).
package q;

import android.content.Context;

public final class DefaultMediaSourceFactory {
    public final Context context;
    public final c0.TsPlayerAction extractorsFactory;

    public DefaultMediaSourceFactory(Context context, c0.TsPlayerAction extractorsFactory) {
        this.context = context;
        this.extractorsFactory = extractorsFactory;
    }

    public ProgressiveMediaSource createMediaSource(c.MediaItem mediaItem) {
        return new ProgressiveMediaSource(mediaItem, extractorsFactory);
    }
}
