package app.download;

/**
 * Checked exception with no message or fields of its own.
 */
public final class DecodeException2 extends Exception {
}
