// Stand-in for a piece of the outside media library (Media3's ExoPlayer.Builder, shrunk and
// renamed).
package j;

import android.content.Context;

public final class l_2 {
    public final Context a;
    /** Built: no field may change after. */
    public boolean w;
    public boolean v;
    /** Suppliers of the media source factory and of the load control. */
    public k_2 d_3;
    public k_2 f_3;

    public l_2(Context context) {
        a = context;
    }
}
