/*
 * Wraps the plugins by service name. The map is stored as passed, so later changes to it show
 * here.
 */
package app.tracking;

import java.util.Map;

import org.apache.cordova.CordovaPlugin;

/**
 * The plugin manager's plugins, by service name.
 */
public final class PluginManager {
    public final Map<String, CordovaPlugin> pluginMap;

    public PluginManager(Map<String, CordovaPlugin> pluginMap) {
        this.pluginMap = pluginMap;
    }
}
