// Stand-in for a piece of the outside media library (Media3's PlaybackParameters): playback speed
// and pitch.
package app.media;

public final class SpeedParams {
    public final float speed;
    public final float pitch;

    public SpeedParams(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SpeedParams && ((SpeedParams) o).speed == speed && ((SpeedParams) o).pitch == pitch;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(speed) + Float.floatToIntBits(pitch);
    }
}
