package util;

/**
 * String joining helpers.
 */
public final class Strings {
    private Strings() {
    }

    // Appends every part to the builder and returns the joined text.
    public static String concat(StringBuilder builder, String... parts) {
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
