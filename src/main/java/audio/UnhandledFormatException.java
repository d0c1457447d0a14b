/*
 * Checked exception whose message joins a text and the config's string form with a space,
 * defaulting to "Unhandled input format:".
 */
package audio;

public final class UnhandledFormatException extends Exception {
    public UnhandledFormatException(AudioConfig audioConfig) {
        this("Unhandled input format:", audioConfig);
    }

    public UnhandledFormatException(String message, AudioConfig audioConfig) {
        super(message + " " + audioConfig);
    }
}
