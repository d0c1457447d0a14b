// Stand-in for a piece of the outside media library: something released once done with.
package resource;

public interface Releasable {
    void release();
}
