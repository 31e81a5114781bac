package c;

/**
 * Receives the result of an activity, parsed by its contract.
 */
public interface b_2 {
    void a(Object result);
}
