// Stand-in for a piece of the outside media library: maps a held value to its new value.
package player;

public interface ValueMapper {
    Object apply(Object value);
}
