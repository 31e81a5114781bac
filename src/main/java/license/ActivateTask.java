/*
 * Captures the plugin, the key and the call at construction, so activation can run later on
 * whichever thread executes this Runnable.
 */
package license;

import br.com.raldato.app.license.LicensePlugin;

import com.getcapacitor.PluginCall;

/**
 * Runs LicensePlugin.runActivate with the key and the call.
 */
public final class ActivateTask implements Runnable {
    public final LicensePlugin plugin;
    public final String key;
    public final PluginCall call;

    public ActivateTask(LicensePlugin plugin, String key, PluginCall call) {
        this.plugin = plugin;
        this.key = key;
        this.call = call;
    }

    @Override
    public final void run() {
        // All the work is left to runActivate; this class only carries its arguments.
        LicensePlugin.runActivate(plugin, key, call);
    }
}
