// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): MediaLibraryInfo,
// the registered module names; the stand-in registers none.
package c;

import java.util.HashSet;

public final class MediaLibraryInfo {
    public static final HashSet registeredModules = new HashSet();
    public static String registeredModulesString = "";
}
