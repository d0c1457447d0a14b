// Stand-in for a piece of the outside media library: a lock that an event waits on.
package player;

public final class SyncToken {
}
