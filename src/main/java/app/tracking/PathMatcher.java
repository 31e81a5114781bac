/*
 * An immutable holder of one route's settings and the AssetPathHandler for it. The fields are set
 * once and never checked here.
 */
package app.tracking;

/**
 * Which requests an asset handler serves: http allowed or not, the authority and the path prefix.
 */
public final class PathMatcher {
    public final boolean httpEnabled;
    public final String authority;
    public final String path;
    public final AssetPathHandler handler;

    public PathMatcher(boolean httpEnabled, String authority, String path, AssetPathHandler handler) {
        this.httpEnabled = httpEnabled;
        this.authority = authority;
        this.path = path;
        this.handler = handler;
    }
}
