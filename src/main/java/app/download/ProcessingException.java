/*
 * Unchecked exception with no message or fields; it signals only through its type.
 */
package app.download;

public final class ProcessingException extends RuntimeException {}
