// Stand-in for a piece of the outside media library: a source of bytes opened from a data spec.
package app.stream;

import android.net.Uri;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import transfer.BandwidthHolder;

public interface DataSource {
    void addTransferListener(BandwidthHolder transferListener);

    long open(DataSpec dataSpec) throws IOException;

    Uri getUri();

    Map<String, List<String>> getResponseHeaders();

    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
