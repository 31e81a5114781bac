/*
 * Static helpers that throw NullPointerException with a message naming the expression or parameter
 * when a value is null, plus an equality that treats two nulls as equal and otherwise calls
 * first.equals(second).
 */
package runtime;

/**
 * Null checks and null-tolerant equality used by the license classes.
 */
public final class NullChecks {

    private NullChecks() {
    }

    public static void checkValueNotNull(String expression, Object value) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static void checkParamNotNull(String name, Object value) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
