// Stand-in for a piece of the outside media library (Media3's DefaultMediaSourceFactory, shrunk and
// renamed).
package q;

import android.content.Context;

public final class o_2 {
    public final Context a;
    public final c0.a_2 b;

    public o_2(Context context, c0.a_2 extractorsFactory) {
        a = context;
        b = extractorsFactory;
    }

    /** createMediaSource */
    public a_2 d(c.MediaItem mediaItem) {
        return new a_2(mediaItem, b);
    }
}
