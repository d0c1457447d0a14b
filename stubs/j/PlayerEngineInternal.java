// Stand-in for a piece of the outside media library (Media3's ExoPlayerImplInternal, shrunk and
// renamed): the engine's playback side. The stand-in has no playback thread: a message is handled
// at once on the thread that sends it, and the engine hears back through a post on its own thread.
package j;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;

public final class PlayerEngineInternal implements Handler.Callback {
    public final PlayerEngineImpl owner;
    public final Looper playbackLooper;
    public final f.SystemHandlerWrapper handler;
    public final Clock clock = Clock.systemUTC();
    /** How long a release is waited for, in ms: none, as this side releases at once. */
    public final long releaseTimeoutMs = 0;
    public boolean released;
    /** The media source holders of the last playlist message. */
    public List holders = new ArrayList();

    public PlayerEngineInternal(PlayerEngineImpl owner, Looper looper) {
        this.owner = owner;
        playbackLooper = looper;
        handler = new f.SystemHandlerWrapper(new Handler(looper, this) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                dispatchMessage(msg);
                return true;
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        Object payload = msg.obj;
        switch (msg.what) {
            case 7:
                // Release: nothing runs here, so it is done at once.
                ((f.ConditionVariable) payload).open();
                return true;
            case 17:
                holders = ((MediaSourceListUpdateMessage) payload).mediaSourceHolders;
                break;
            case 29:
                for (Object holder : holders) {
                    ((MediaSourceHolder) holder).mediaSource.prepareSource();
                }
                break;
            case 4:
                break;
            default:
                // Volume, audio attributes, seek and scrubbing parameters are for renderers, and the
                // stand-in has none.
                return true;
        }
        owner.applicationHandler.handler.post(owner::acknowledge);
        return true;
    }
}
