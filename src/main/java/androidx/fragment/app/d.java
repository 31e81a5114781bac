package androidx.fragment.app;

/**
 * Thrown for a server answer of no known kind.
 */
public final class d extends RuntimeException {
}
