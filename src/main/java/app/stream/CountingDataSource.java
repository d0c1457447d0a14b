/*
 * Wraps another DataSource and delegates open, read and close to it, adding the size of every
 * successful read to bytesRead. open also records the opened URI and response headers in its own
 * fields. getUri and getResponseHeaders, however, answer directly from the upstream source.
 */
package app.stream;

import android.net.Uri;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import transfer.BandwidthHolder;

/**
 * Passes through reads while counting the bytes delivered by the upstream source.
 */
public final class CountingDataSource implements DataSource {

    public final DataSource upstream;
    /**
     * Running total across every open on this instance; nothing in this class resets it.
     */
    public long bytesRead;
    public Uri uri;
    public Map<String, List<String>> responseHeaders;

    public CountingDataSource(DataSource upstream) {
        this.upstream = Objects.requireNonNull(upstream);
        uri = Uri.EMPTY;
        responseHeaders = Collections.emptyMap();
    }

    @Override
    public void addTransferListener(BandwidthHolder transferListener) {
        // A null listener fails here, before reaching the upstream source.
        upstream.addTransferListener(Objects.requireNonNull(transferListener));
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // The requested URI is stored first, so the field still holds it if upstream.getUri
        // returns null afterwards.
        uri = dataSpec.uri;
        responseHeaders = Collections.emptyMap();
        try {
            return upstream.open(dataSpec);
        } finally {
            // Remember the last opened URI and headers even when opening fails.
            Uri openedUri = upstream.getUri();
            if (openedUri != null) {
                uri = openedUri;
            }
            responseHeaders = upstream.getResponseHeaders();
        }
    }

    @Override
    public Uri getUri() {
        return upstream.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return upstream.getResponseHeaders();
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int read = upstream.read(buffer, offset, readLength);
        // -1 marks end of input and is not counted; reads of 4096, then 100, then -1 leave
        // bytesRead at 4196.
        if (read != -1) {
            bytesRead += read;
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        upstream.close();
    }
}
