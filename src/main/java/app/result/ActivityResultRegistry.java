/*
 * Routes activity results to callbacks by string key. register attaches a ResultLifecycleObserver
 * to the owner's lifecycle. That observer puts the callback into keyToCallback on ON_START, takes
 * it out on ON_STOP and calls unregister on ON_DESTROY. dispatchResult delivers at once when a
 * callback is present. Otherwise it stores the result, raw in pendingResults or parsed in
 * parsedPendingResults, for the observer to deliver at the next ON_START.
 */
package app.result;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleObserver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Activity results by key: the callbacks of started owners, and the parsed and raw results waiting
 * for theirs.
 */
public final class ActivityResultRegistry {
    /**
     * Holds only the keys whose owner is currently started.
     */
    public final Map<String, CallbackAndContract> keyToCallback = new HashMap<>();
    public final LinkedHashMap<String, Object> parsedPendingResults = new LinkedHashMap<>();
    /**
     * Raw results are kept as ActivityResult parcelables, so they can sit in a Bundle until they
     * are parsed.
     */
    public final Bundle pendingResults = new Bundle();
    /**
     * One container per key, holding the lifecycle of the first owner registered for it and every
     * observer added for that key.
     */
    private final Map<String, LifecycleContainer> containers = new HashMap<>();

    /**
     * The callback gets the key's results while the owner is started.
     */
    public final void register(String key, LifecycleOwner owner, ActivityResultContract contract, ActivityResultCallback callback) {
        Lifecycle lifecycle = owner.getLifecycle();
        // A second register for the same key reuses the existing container and adds one more
        // observer to it.
        LifecycleContainer container = containers.get(key);
        if (container == null) {
            container = new LifecycleContainer(lifecycle);
            containers.put(key, container);
        }
        ResultLifecycleObserver observer = new ResultLifecycleObserver(this, key, callback, contract);
        // Adding an observer replays lifecycle events up to the owner's current state. An owner
        // that is already started therefore gets ON_START at once, and any pending result is
        // delivered during this call.
        lifecycle.addObserver(observer);
        container.observers.add(observer);
    }

    /**
     * An activity's result: parsed for a started callback, else kept until its owner starts.
     */
    public final void dispatchResult(String key, int resultCode, Intent data) {
        CallbackAndContract registered = keyToCallback.get(key);
        if (registered != null) {
            // The contract turns the raw code and Intent into the callback's input type; for
            // example, RESULT_OK with data becomes parseResult(-1, data).
            registered.callback.onActivityResult(registered.contract.parseResult(resultCode, data));
        } else {
            // A later raw result for the same key replaces this one.
            pendingResults.putParcelable(key, new ActivityResult(data, resultCode));
        }
    }

    /**
     * A result already parsed: delivered to a started callback, else kept until its owner starts.
     */
    public final void dispatchResult(String key, Object result) {
        CallbackAndContract registered = keyToCallback.get(key);
        if (registered != null) {
            registered.callback.onActivityResult(result);
        } else {
            // put replaces any earlier parsed result for the key, and the map keeps insertion
            // order.
            parsedPendingResults.put(key, result);
        }
    }

    /**
     * Drops the key: its callback, its waiting results and its lifecycle observers.
     */
    public final void unregister(String key) {
        // With no callback left, a result dispatched for this key afterwards is stored as pending
        // again.
        keyToCallback.remove(key);
        parsedPendingResults.remove(key);
        pendingResults.remove(key);
        LifecycleContainer container = containers.remove(key);
        if (container != null) {
            // Each observer is removed from the container's lifecycle, so none of them gets
            // further events.
            for (Object observer : container.observers) {
                container.lifecycle.removeObserver((LifecycleObserver) observer);
            }
        }
    }
}
