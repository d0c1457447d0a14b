// Stand-in for a piece of the outside media library: replaces a held value with a position.
package app.exo;

import player.ValueMapper;

public final class PositionEvent implements ValueMapper {
    public final int position;
    public final int kind;

    public PositionEvent(int position, int kind) {
        this.position = position;
        this.kind = kind;
    }

    @Override
    public Object apply(Object value) {
        return position;
    }
}
