/*
 * Moves one key's callback in and out of the registry as its owner's lifecycle changes, and
 * delivers results that arrived while the owner was stopped. ActivityResultRegistry.register
 * creates one of these per registration. On ON_START the callback becomes live and gets what is
 * waiting. On ON_STOP the registry stores new results instead, and on ON_DESTROY the key is
 * removed entirely.
 */
package app.result;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.os.BundleCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.LinkedHashMap;

public final class ResultLifecycleObserver implements LifecycleEventObserver {

    public final ActivityResultRegistry registry;
    public final String key;
    public final ActivityResultCallback callback;
    public final ActivityResultContract contract;

    public ResultLifecycleObserver(ActivityResultRegistry registry, String key, ActivityResultCallback callback, ActivityResultContract contract) {
        this.registry = registry;
        this.key = key;
        this.callback = callback;
        this.contract = contract;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // On ON_START the callback is registered first. Then a result waiting in parsedPendingResults
        // is delivered, then a stored ActivityResult from pendingResults, parsed by the contract.
        // Each is removed as it is delivered, so it reaches the callback only once.
        if (Lifecycle.Event.ON_START.equals(event)) {
            // Registering before delivering means any result dispatched during the callbacks below
            // goes straight to the callback instead of being stored.
            registry.keyToCallback.put(key, new CallbackAndContract(contract, callback));
            LinkedHashMap pending = registry.parsedPendingResults;
            if (pending.containsKey(key)) {
                Object obj = pending.get(key);
                pending.remove(key);
                callback.onActivityResult(obj);
            }
            // If both a parsed and a raw result are waiting, the callback is called twice, with
            // the parsed one first.
            ActivityResult activityResult = BundleCompat.getParcelable(registry.pendingResults, key, ActivityResult.class);
            if (activityResult != null) {
                registry.pendingResults.remove(key);
                callback.onActivityResult(contract.parseResult(activityResult.resultCode, activityResult.data));
                return;
            }
            return;
        }
        // ON_STOP only unregisters the callback, so results that arrive while stopped stay pending
        // until the next ON_START. ON_DESTROY hands the key to registry.unregister.
        if (Lifecycle.Event.ON_STOP.equals(event)) {
            registry.keyToCallback.remove(key);
        } else if (Lifecycle.Event.ON_DESTROY.equals(event)) {
            // unregister also removes this observer from the lifecycle.
            registry.unregister(key);
        }
    }
}
