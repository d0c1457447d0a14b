// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): Format, with
// the sample MIME type.
package c;

public final class Format {
    public final String sampleMimeType;

    public Format(String sampleMimeType) {
        this.sampleMimeType = sampleMimeType;
    }
}
