// Stand-in for a piece of the outside media library: a metadata decoder that reads one buffer.
package decoder;

import buffer.MetadataInput;
import common.MetadataList;

import java.nio.ByteBuffer;

public abstract class ByteBufferMetadataDecoder {
    public abstract MetadataList parse(MetadataInput input, ByteBuffer buffer);
}
