package media;

import app.download.H264TrackOutput;
import app.download.SampleStreamAdapter;
import app.download.SeekMapImpl;

import extractor.SeekMap;
import x.TrackOutput;
import x.ExtractorOutput;

/**
 * The output SampleStreamAdapter gives its TS extractor. Every track is wrapped in an
 * H264TrackOutput that shifts sample times back by the index's start time; the adapter keeps them
 * to reset on seek. The index's seek map is published at once and replaces any the extractor offers.
 */
public final class VideoDatabase extends StreamHolder implements ExtractorOutput {
    public final ExtractorOutput output;

    public VideoDatabase(SampleStreamAdapter adapter, ExtractorOutput output) {
        super(adapter);
        this.output = output;
        output.seekMap(new SeekMapImpl(0, this));
    }

    @Override
    public TrackOutput track(int id, int type) {
        H264TrackOutput track = new H264TrackOutput(output.track(id, type), adapter.tsIndex.startTimeUs);
        adapter.trackOutputs.add(track);
        return track;
    }

    @Override
    public void endTracks() {
        output.endTracks();
    }

    @Override
    public void seekMap(SeekMap seekMap) {
    }
}
