// Stand-in for a piece of the outside media library: one cell of a grid.
package grid;

public final class Cell {
}
