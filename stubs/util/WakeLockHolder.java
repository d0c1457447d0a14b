// Stand-in for a piece of the outside media library: holds the player's wake lock (locked on
// while it is released).
package util;

public final class WakeLockHolder {
    public Object wakeLock;
}
