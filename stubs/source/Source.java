// Stand-in for a piece of the outside media library: something prepared before use.
package source;

public interface Source {
    void prepare();
}
