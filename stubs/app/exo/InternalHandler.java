// Stand-in for a piece of the outside media library: the sample queues of a media period, with
// the analytics session told about them.
package app.exo;

import app.analytics.PlaybackSession;

public final class InternalHandler {
    public final PlaybackSession analyticsSession;
    public final Track[] tracks;

    public InternalHandler(PlaybackSession analyticsSession, Track[] tracks) {
        this.analyticsSession = analyticsSession;
        this.tracks = tracks;
    }

    public static final class Track {
        public final TrackFormat format;

        public Track(TrackFormat format) {
            this.format = format;
        }
    }

    public static final class TrackFormat {
        public final int id;

        public TrackFormat(int id) {
            this.id = id;
        }
    }
}
