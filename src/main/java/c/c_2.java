package c;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.LinkedHashMap;
import java.util.Map;

public final class c_2 implements LifecycleEventObserver {

    public final androidx.activity.p_2 b;
    public final String c;
    public final b_2 d;
    public final a.a_2 e;

    public c_2(androidx.activity.p_2 registry, String key, b_2 callback, a.a_2 contract) {
        this.b = registry;
        this.c = key;
        this.d = callback;
        this.e = contract;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        androidx.activity.p_2 registry = b;
        String key = c;
        // On ON_START the callback is registered first. Then a result waiting in f is delivered,
        // then a stored a_2 from bundle g, converted through contract.B. Each is removed as it is
        // delivered, so it reaches the callback only once.
        if (Lifecycle.Event.ON_START.equals(event)) {
            Map callbacks = registry.e;
            Bundle bundle = registry.g;
            b_2 callback = d;
            a.a_2 contract = e;
            callbacks.put(key, new d(contract, callback));
            LinkedHashMap pending = registry.f;
            if (pending.containsKey(key)) {
                Object obj = pending.get(key);
                pending.remove(key);
                callback.a(obj);
            }
            a_2 activityResult = (a_2) a.a_2.t(key, bundle);
            if (activityResult != null) {
                bundle.remove(key);
                callback.a(contract.B(activityResult.c, activityResult.b));
                return;
            }
            return;
        }
        // ON_STOP only unregisters the callback, so results that arrive while stopped stay in f or
        // g until the next ON_START. ON_DESTROY hands the key to registry.e.
        if (Lifecycle.Event.ON_STOP.equals(event)) {
            registry.e.remove(key);
        } else if (Lifecycle.Event.ON_DESTROY.equals(event)) {
            registry.e(key);
        }
    }
}
