package media;

import app.download.SampleStreamAdapter;

/**
 * Holds the SampleStreamAdapter whose TS index serves the seek map and the sample time offset.
 */
public class StreamHolder {
    public final SampleStreamAdapter adapter;

    public StreamHolder(SampleStreamAdapter adapter) {
        this.adapter = adapter;
    }
}
