// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): a media item's
// local configuration.
package c;

import android.net.Uri;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class LocalConfiguration {
    public final Uri a;
    public final String b;
    public final Object c;
    public final List d;
    public final ImmutableList e;
    public final long f;

    public LocalConfiguration(Uri uri, String mimeType, Object drm, List streamKeys, ImmutableList subtitles, long imageDurationMs) {
        a = uri;
        b = mimeType;
        c = drm;
        d = streamKeys;
        e = subtitles;
        f = imageDurationMs;
    }
}
