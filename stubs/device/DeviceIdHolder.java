// Stand-in for a piece of the outside media library: holds a shared resource (a
// resource.Releasable) and a value cached from it.
package device;

public final class DeviceIdHolder {
    public Object resource;
    public Object cachedValue;
}
