// Stand-in for a piece of the outside media library (Media3's DefaultAllocator, shrunk and
// renamed).
package t;

public final class DefaultAllocator implements extractor.Allocator {
}
