// Stand-in for a piece of the outside media library: a type its callers only pass along.
package events;

public interface MediaInfo {
}
