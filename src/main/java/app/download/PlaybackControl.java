package app.download;

public interface PlaybackControl {
    void setPlaybackSpeed(float speed);

    void pause();

    void seekTo(int timeMs);

    int getStatus();

    int getCount();

    int getCurrentIndex();

    int getMode();

    /**
     * Volume is set as an int percent but read back as a float.
     */
    void setVolumeLevel(int percent);

    void stop();

    void setRepeatMode(int mode);

    boolean isPlaying();

    float getVolume();

    void setTrack(int trackIndex);
}
