/*
 * Holds what an asset handler needs: the Client to Engine to PluginManager chain and the
 * SystemWebViewEngine. All references are fixed at construction.
 */
package app.tracking;

import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * The handler of a web view's "www/" assets: the web view client, which leads to the
 * engine's plugin manager, and the engine whose view's assets are served.
 */
public final class AssetPathHandler {
    public final Client client;
    public final SystemWebViewEngine engine;

    public AssetPathHandler(Client client, SystemWebViewEngine engine) {
        this.client = client;
        this.engine = engine;
    }

    /**
     * Reaches the plugin manager through parentEngine.
     */
    public static final class Client {
        public final Engine parentEngine;

        public Client(Engine parentEngine) {
            this.parentEngine = parentEngine;
        }
    }

    public static final class Engine {
        // May be null before the engine is initialised.
        public final PluginManager pluginManager;

        public Engine(PluginManager pluginManager) {
            this.pluginManager = pluginManager;
        }
    }
}
