package c;

/**
 * A registered callback with the contract that parses its results.
 */
public final class d {
    public final a.a_2 a;
    public final b_2 b;

    public d(a.a_2 contract, b_2 callback) {
        this.a = contract;
        this.b = callback;
    }
}
