package p3;

import o3.i0_2;

import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * The handler of a web view's "www/" assets: a is the web view client, which leads to the
 * engine's plugin manager, and b the engine whose view's assets are served.
 */
public final class e_2 {
    public final Client a;
    public final SystemWebViewEngine b;

    public e_2(Client client, SystemWebViewEngine engine) {
        this.a = client;
        this.b = engine;
    }

    public static final class Client {
        public final Engine a;

        public Client(Engine engine) {
            this.a = engine;
        }
    }

    public static final class Engine {
        // May be null before the engine is initialised.
        public final i0_2 h;

        public Engine(i0_2 pluginManager) {
            this.h = pluginManager;
        }
    }
}
