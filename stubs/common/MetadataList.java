// Stand-in for a piece of the outside media library: the metadata entries decoded from one sample.
package common;

import java.util.List;

public final class MetadataList {
    public final Metadata[] entries;

    public MetadataList(Metadata... entries) {
        this.entries = entries;
    }

    public MetadataList(List<? extends Metadata> entries) {
        this(entries.toArray(new Metadata[0]));
    }
}
