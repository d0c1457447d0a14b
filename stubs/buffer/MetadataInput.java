// Stand-in for a piece of the outside media library: the input buffer of a metadata decoder.
package buffer;

public class MetadataInput {
}
