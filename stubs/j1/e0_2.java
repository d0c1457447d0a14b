// Stand-in for a piece of the outside media library (Guava, shrunk and renamed): the helper
// constant that ImmutableList keeps; callers only read it.
package j1;

public final class e0_2 {
}
