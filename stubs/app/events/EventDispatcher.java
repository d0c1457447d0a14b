// Stand-in for a piece of the outside media library: a player event bound to its player.
package app.events;

import player.PlayerHolder;

public final class EventDispatcher {
    public final PlayerHolder owner;

    public EventDispatcher(PlayerHolder owner) {
        this.owner = owner;
    }
}
