package b1;

/**
 * Which requests an asset handler serves: http allowed or not, the authority and the path prefix.
 */
public final class a_2 {
    public final boolean a;
    public final String b;
    public final String c;
    public final p3.e_2 d;

    public a_2(boolean httpAllowed, String authority, String pathPrefix, p3.e_2 handler) {
        this.a = httpAllowed;
        this.b = authority;
        this.c = pathPrefix;
        this.d = handler;
    }
}
