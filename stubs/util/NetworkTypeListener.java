// Stand-in for a piece of the outside media library: keeps the network type code last reported.
package util;

import java.util.concurrent.Executor;

public class NetworkTypeListener {
    public final Executor executor;
    public int networkType;

    public NetworkTypeListener(Executor executor) {
        this.executor = executor;
    }

    public void updateNetworkType(int networkType) {
        this.networkType = networkType;
    }
}
