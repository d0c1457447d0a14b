// Stand-in for a piece of the outside media library (shrunk and renamed): audio focus, a wake lock
// or a wifi lock. The stand-in takes none; it keeps whether one is wanted.
package j;

public final class PlaybackLock {
    public boolean wanted;

    /** release */
    public void release() {
        wanted = false;
    }

    public void a(boolean wanted) {
        this.wanted = wanted;
    }

    public void b(boolean wanted) {
        this.wanted = wanted;
    }
}
