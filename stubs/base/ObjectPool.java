// Stand-in for a piece of the outside media library: a pool of reusable objects.
package base;

public final class ObjectPool {
    public final int capacity;

    public ObjectPool(int capacity) {
        this.capacity = capacity;
    }
}
