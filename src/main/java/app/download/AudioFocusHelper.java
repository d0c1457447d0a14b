package app.download;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import callbacks.IndexedCallback;

/**
 * Shares one audio focus request among registered VideoTextureViews. Focus is given up only when
 * none of them wants to play.
 */
public final class AudioFocusHelper {
    public static final HashMap instances = new HashMap();
    public final AudioManager audioManager;
    public final HashSet activeListeners = new HashSet();
    public boolean focusHeld;
    public final AudioFocusRequest focusRequest;

    public AudioFocusHelper(Context context) {
        this.audioManager = (AudioManager) context.getSystemService("audio");
        // Gain 1 with usage 1 (media) and content type 3 (movie). willPauseWhenDucked makes the
        // system report ducking to the listener instead of lowering volume itself. Callbacks run
        // on the main looper.
        this.focusRequest = (new AudioFocusRequest.Builder(1)).setAudioAttributes((new AudioAttributes.Builder()).setUsage(1).setContentType(3).build()).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(new IndexedCallback(1, this), new Handler(Looper.getMainLooper())).build();
    }

    public final void releaseFocusIfIdle() {
        Iterator iterator = this.activeListeners.iterator();

        // Keep focus while any registered view still wants to play.
        while (iterator.hasNext()) {
            if (((VideoTextureView) iterator.next()).playWhenReady) {
                return;
            }
        }

        AudioManager manager = this.audioManager;
        // getSystemService may return null. In that case only the flag is cleared.
        if (manager != null) {
            manager.abandonAudioFocusRequest(this.focusRequest);
        }

        this.focusHeld = false;
    }
}
