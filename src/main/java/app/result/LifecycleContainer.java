/*
 * Pairs a lifecycle with the observers registered on it for one key, so
 * ActivityResultRegistry.unregister can remove all of them from that lifecycle.
 */
package app.result;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;

/**
 * Holds a {@link Lifecycle} together with an associated list.
 */
public final class LifecycleContainer {
    public final Lifecycle lifecycle;
    /**
     * A raw list; unregister casts each element to LifecycleObserver, so only observers belong in
     * it.
     */
    public final ArrayList observers;

    public LifecycleContainer(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
        // Every instance starts with its own empty list.
        this.observers = new ArrayList<>();
    }
}
