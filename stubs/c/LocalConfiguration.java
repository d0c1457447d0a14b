// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): a media item's
// local configuration.
package c;

import android.net.Uri;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class LocalConfiguration {
    public final Uri uri;
    public final String mimeType;
    public final Object drmConfiguration;
    public final List streamKeys;
    public final ImmutableList subtitleConfigurations;
    public final long imageDurationMs;

    public LocalConfiguration(Uri uri, String mimeType, Object drm, List streamKeys, ImmutableList subtitles, long imageDurationMs) {
        this.uri = uri;
        this.mimeType = mimeType;
        drmConfiguration = drm;
        this.streamKeys = streamKeys;
        subtitleConfigurations = subtitles;
        this.imageDurationMs = imageDurationMs;
    }
}
