// Stand-in for a piece of the outside media library (Media3's ExoPlayer.Builder, shrunk and
// renamed).
package j;

import android.content.Context;

public final class PlayerEngineBuilder {
    public final Context context;
    /** Built: no field may change after. */
    public boolean buildCalled;
    public boolean v;
    /** Suppliers of the media source factory and of the load control. */
    public FixedSupplier mediaSourceFactorySupplier;
    public FixedSupplier loadControlSupplier;

    public PlayerEngineBuilder(Context context) {
        this.context = context;
    }
}
