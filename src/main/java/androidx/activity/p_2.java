package androidx.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleObserver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Activity results by key: e holds the callbacks of started owners, f the parsed results and g the
 * raw results waiting for theirs.
 */
public final class p_2 {
    public final Map<String, c.d> e = new HashMap<>();
    public final LinkedHashMap<String, Object> f = new LinkedHashMap<>();
    public final Bundle g = new Bundle();
    private final Map<String, c.e_2> containers = new HashMap<>();

    /**
     * The callback gets the key's results while the owner is started.
     */
    public final void register(String key, LifecycleOwner owner, a.a_2 contract, c.b_2 callback) {
        Lifecycle lifecycle = owner.getLifecycle();
        c.e_2 container = containers.get(key);
        if (container == null) {
            container = new c.e_2(lifecycle);
            containers.put(key, container);
        }
        c.c_2 observer = new c.c_2(this, key, callback, contract);
        lifecycle.addObserver(observer);
        container.b.add(observer);
    }

    /**
     * An activity's result: parsed for a started callback, else kept until its owner starts.
     */
    public final void dispatchResult(String key, int resultCode, Intent data) {
        c.d registered = e.get(key);
        if (registered != null) {
            registered.b.a(registered.a.B(data, resultCode));
        } else {
            g.putParcelable(key, new c.a_2(data, resultCode));
        }
    }

    /**
     * A result already parsed: delivered to a started callback, else kept until its owner starts.
     */
    public final void dispatchResult(String key, Object result) {
        c.d registered = e.get(key);
        if (registered != null) {
            registered.b.a(result);
        } else {
            f.put(key, result);
        }
    }

    /**
     * Drops the key: its callback, its waiting results and its lifecycle observers.
     */
    public final void e(String key) {
        e.remove(key);
        f.remove(key);
        g.remove(key);
        c.e_2 container = containers.remove(key);
        if (container != null) {
            for (Object observer : container.b) {
                container.a.removeObserver((LifecycleObserver) observer);
            }
        }
    }
}
