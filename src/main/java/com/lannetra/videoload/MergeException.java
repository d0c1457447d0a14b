package com.lannetra.videoload;

/**
 * The tracks were downloaded but could not be merged into the output file; not worth a retry.
 */
public final class MergeException extends Exception {
    public MergeException(String message, Throwable cause) {
        super(message, cause);
    }
}
