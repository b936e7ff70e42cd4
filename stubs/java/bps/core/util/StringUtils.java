// Stand-in for the platform (bps.core), which loads modules and cannot be had here.
package bps.core.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
