/*
 * Starts the app on a Capacitor bridge and registers the licence and update plugins with it.
 */
package br.com.raldato.app;

import android.os.Bundle;

import br.com.raldato.app.license.LicensePlugin;
import br.com.raldato.app.update.UpdatePlugin;

import com.getcapacitor.BridgeActivity;

/**
 * The app's start: a Capacitor bridge with the licence and update plugins.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(LicensePlugin.class);
        registerPlugin(UpdatePlugin.class);
        // The plugins are registered before super.onCreate, where the bridge is built, so the
        // bridge includes them.
        super.onCreate(savedInstanceState);
    }
}
