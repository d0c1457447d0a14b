// Stand-in for a piece of the outside media library: one Matroska chapter.
package matroska;

public final class TimeInfo {
    public long startTime;
    public long endTime;
    public String title;
    public String language;
    public long uid;
    public boolean hidden;
    public long trackNumber;
}
