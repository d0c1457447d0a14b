package com.lannetra.videoload;

/**
 * Reloading the download's page found no link that matches the download.
 */
public final class BackgroundReloadException extends Exception {
    public BackgroundReloadException(String message) {
        super(message);
    }
}
