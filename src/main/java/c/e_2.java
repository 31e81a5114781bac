package c;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;

/**
 * Holds a {@link Lifecycle} together with an associated list.
 */
public final class e_2 {
    public final Lifecycle a;
    public final ArrayList b;

    public e_2(Lifecycle lifecycle) {
        this.a = lifecycle;
        // Every instance starts with its own empty list.
        this.b = new ArrayList<>();
    }
}
