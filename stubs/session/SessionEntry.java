// Stand-in for a piece of the outside media library: one session of a session manager.
package session;

import app.download.VersatileHandler;

public final class SessionEntry {
    public VersatileHandler handler;
    public Object state;
    public Object pending;
    public boolean stopped;

    public void stop(boolean release) {
        stopped = true;
    }
}
