// Stand-in for a piece of the outside media library: the format of an audio stream.
package audio;

public final class AudioConfig {
    public static final AudioConfig NOT_SET = new AudioConfig(-1, -1, -1);
    public final int sampleRate;
    public final int channelCount;
    public final int encoding;

    public AudioConfig(int sampleRate, int channelCount, int encoding) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.encoding = encoding;
    }

    @Override
    public String toString() {
        return sampleRate + " Hz, " + channelCount + " channels, encoding " + encoding;
    }
}
