/*
 * An always-empty map shared through INSTANCE. AbstractMap gives it size 0, makes get return null
 * and makes put throw UnsupportedOperationException.
 */
package collections;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/**
 * The empty request parameters.
 */
public final class EmptyParams extends AbstractMap<String, Object> {

    public static final EmptyParams INSTANCE = new EmptyParams();

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return Collections.emptySet();
    }
}
