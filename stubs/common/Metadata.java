// Stand-in for a piece of the outside media library: one decoded metadata entry.
package common;

public interface Metadata {
}
