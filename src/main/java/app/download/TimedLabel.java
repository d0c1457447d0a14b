/*
 * Immutable pair of a text label and a duration in milliseconds.
 */
package app.download;

public final class TimedLabel {
    public final long durationMillis;
    public final String label;

    public TimedLabel(String label, long durationMillis) {
        this.durationMillis = durationMillis;
        this.label = label;
    }
}
