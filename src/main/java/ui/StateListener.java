package ui;

/**
 * Told when a VideoTextureView drops its player state after a failed prepare.
 */
public interface StateListener {
    void onStateChanged();
}
