// Stand-in for a piece of the outside media library (Media3's SeekParameters, shrunk and renamed):
// how a seek may land. c is the setting the TS player asks for, DEFAULT the engine's first one;
// the stand-in seeks to the exact position either way, so they are only told apart.
package j;

public final class SeekParameters {
    public static final SeekParameters c = new SeekParameters();
    public static final SeekParameters DEFAULT = new SeekParameters();
}
