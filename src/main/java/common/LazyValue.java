/*
 * Defers a computation until get() is first called, then caches the result.
 */
package common;

import java.util.function.Supplier;

/**
 * A value computed on the first get() and kept; the initializer runs once, under the lock.
 */
public final class LazyValue {

    /**
     * Cleared after a successful run, which marks the value as computed. If the initializer
     * throws, it stays set and the next get tries again. A null result is cached like any other
     * value.
     */
    private Supplier<?> initializer;

    private Object value;

    public LazyValue(Supplier<?> initializer) {
        this.initializer = initializer;
    }

    public synchronized Object get() {
        if (initializer != null) {
            value = initializer.get();
            initializer = null;
        }
        return value;
    }
}
