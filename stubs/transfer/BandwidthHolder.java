// Stand-in for a piece of the outside media library: a listener told about data transfers.
package transfer;

public interface BandwidthHolder {
}
