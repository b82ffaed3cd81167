package app.util;

/** String helpers shared by the Java tasks. */
public final class StringUtils {
    private StringUtils() {
    }

    /** Joins two strings; a null one reads as "null", as string concatenation does. */
    public static String concat(String first, String second) {
        return first + second;
    }
}
