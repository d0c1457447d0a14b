// Stand-in for a piece of the outside media library: the wake lock manager's owner.
package util;

public final class DatabaseOwner {
    public final WakeLockHolder database = new WakeLockHolder();
}
