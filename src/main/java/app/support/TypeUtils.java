package app.support;

/** Type checks of the JSON helpers. */
public final class TypeUtils {
    private TypeUtils() {
    }

    /** Primitives, their boxes, other numbers and strings: values JSON writes as one literal. */
    public static boolean isSimpleType(Class<?> type) {
        return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type)
                || type == Boolean.class || type == Character.class;
    }
}
