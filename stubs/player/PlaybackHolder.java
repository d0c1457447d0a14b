// Stand-in for a piece of the outside media library: holds the analytics session of a player.
package player;

import k.e_2;

public final class PlaybackHolder {
    public final e_2 session;

    public PlaybackHolder(e_2 session) {
        this.session = session;
    }
}
