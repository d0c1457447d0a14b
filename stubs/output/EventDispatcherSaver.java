// Stand-in for a piece of the outside media library: a player event bound to its player.
package output;

import player.PlayerHolder;

public final class EventDispatcherSaver {
    public final PlayerHolder playerHolder;

    public EventDispatcherSaver(PlayerHolder playerHolder) {
        this.playerHolder = playerHolder;
    }
}
