// Stand-in for a piece of the outside media library (shrunk and renamed): the listener of a
// registration; the stand-in adds it to no list.
package f;

public final class RegistrationListener {
}
