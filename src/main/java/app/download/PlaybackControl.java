/*
 * Player controls: brightness, volume against a maximum, position and duration, absolute and
 * relative seeks, position previews, locking and toggles.
 */
package app.download;

public interface PlaybackControl {
    void setBrightness(float brightness);

    void toggleControls();

    void setVolume(int volume);

    int getMaxVolume();

    int getVolume();

    int getPosition();

    int getDuration();

    /**
     * Absolute seek, in ms.
     */
    void seekTo(int positionMs);

    void togglePlayback();

    void previewPosition(int positionMs);

    boolean isLocked();

    float getBrightness();

    void seekBy(int deltaMs);
}
