// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): a media item's
// local configuration.
package c;

import android.net.Uri;

import java.util.List;

public final class a0_2 {
    public final Uri a;
    public final String b;
    public final Object c;
    public final List d;
    public final j1.v0_2 e;
    public final long f;

    public a0_2(Uri uri, String mimeType, Object drm, List streamKeys, j1.v0_2 subtitles, long imageDurationMs) {
        a = uri;
        b = mimeType;
        c = drm;
        d = streamKeys;
        e = subtitles;
        f = imageDurationMs;
    }
}
