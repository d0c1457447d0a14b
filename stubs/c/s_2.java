// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): Format; p is the
// sample MIME type.
package c;

public final class s_2 {
    public final String p;

    public s_2(String sampleMimeType) {
        p = sampleMimeType;
    }
}
