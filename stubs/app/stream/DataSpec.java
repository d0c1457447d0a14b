// Stand-in for a piece of the outside media library: what a data source is asked to open.
package app.stream;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
