/*
 * Holds one media audio-focus request and gives it up once none of the registered VideoTextureView
 * entries still has playWhenReady set. The request is built once in the constructor and kept, so
 * the same object is handed to abandonAudioFocusRequest. activeListeners and focusHeld are state
 * that releaseFocusIfIdle reads and resets.
 */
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

public final class AudioFocusHelper {
    public static final HashMap instances = new HashMap();
    public final AudioManager audioManager;
    /**
     * Raw set; releaseFocusIfIdle casts each entry to VideoTextureView, so other element types
     * would fail there.
     */
    public final HashSet activeListeners = new HashSet();
    public boolean focusHeld;
    public final AudioFocusRequest focusRequest;

    public AudioFocusHelper(Context context) {
        this.audioManager = (AudioManager) context.getSystemService("audio");
        // willPauseWhenDucked makes the system report ducking to the listener instead of lowering
        // volume itself. Callbacks run on the main looper.
        this.focusRequest = (new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)).setAudioAttributes((new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build()).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(new IndexedCallback(1, this), new Handler(Looper.getMainLooper())).build();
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
        if (manager != null) {
            manager.abandonAudioFocusRequest(this.focusRequest);
        }

        // Cleared even when audioManager is null and nothing was abandoned.
        this.focusHeld = false;
    }
}
