package app.metadata;

import common.Metadata;

/**
 * Application entry read from an application information table section.
 */
public final class AitEntry implements Metadata {

    public final int controlCode;
    /**
     * The HTTP URL base followed by the application location, as joined by the parser.
     */
    public final String url;

    public AitEntry(int controlCode, String url) {
        this.controlCode = controlCode;
        this.url = url;
    }

    @Override
    public String toString() {
        return "Ait(controlCode=" + controlCode + ",url=" + url + ")";
    }
}
