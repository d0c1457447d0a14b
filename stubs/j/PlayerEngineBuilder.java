// Stand-in for a piece of the outside media library (Media3's ExoPlayer.Builder, shrunk and
// renamed).
package j;

import android.content.Context;

public final class PlayerEngineBuilder {
    public final Context a;
    /** Built: no field may change after. */
    public boolean w;
    public boolean v;
    /** Suppliers of the media source factory and of the load control. */
    public FixedSupplier d_3;
    public FixedSupplier f_3;

    public PlayerEngineBuilder(Context context) {
        a = context;
    }
}
