// Stand-in for a piece of the outside media library: a sample's encryption info.
package decoder;

import android.media.MediaCodec;

public final class SampleData {
    public final MediaCodec.CryptoInfo cryptoInfo = new MediaCodec.CryptoInfo();
}
