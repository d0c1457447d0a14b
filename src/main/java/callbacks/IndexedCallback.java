package callbacks;

import android.media.AudioManager;

import app.download.AudioFocusHelper;
import app.download.VideoTextureView;

/**
 * Audio focus listener of an AudioFocusHelper (kind 1). Any loss, including ducking, pauses every
 * view that shares the helper; pausing gives the focus back once no view wants to play.
 */
public final class IndexedCallback implements AudioManager.OnAudioFocusChangeListener {
    public final int kind;
    public final Object target;

    public IndexedCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        AudioFocusHelper helper = (AudioFocusHelper) target;
        if (focusChange < 0) {
            for (Object view : helper.activeListeners) {
                ((VideoTextureView) view).pause();
            }
        }
    }
}
