// Stand-in for a piece of the outside media library (Media3): Allocator, where sample queues take
// their memory.
package extractor;

public interface Allocator {
}
