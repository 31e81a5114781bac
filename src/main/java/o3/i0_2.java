package o3;

import java.util.Map;

import org.apache.cordova.CordovaPlugin;

/**
 * The plugin manager's plugins, by service name.
 */
public final class i0_2 {
    public final Map<String, CordovaPlugin> a;

    public i0_2(Map<String, CordovaPlugin> plugins) {
        this.a = plugins;
    }
}
