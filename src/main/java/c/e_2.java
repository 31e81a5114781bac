package c;

import androidx.lifecycle.t_2;

import java.util.ArrayList;

/**
 * Holds a {@link t_2} together with an associated list.
 */
public final class e_2 {
    public final t_2 a;
    public final ArrayList b;

    public e_2(t_2 lifecycle) {
        this.a = lifecycle;
        // Every instance starts with its own empty list.
        this.b = new ArrayList<>();
    }
}
