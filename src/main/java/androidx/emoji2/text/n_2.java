package androidx.emoji2.text;

import br.com.raldato.app.license.LicensePlugin;

import com.getcapacitor.PluginCall;

/**
 * Runs LicensePlugin.runActivate with the key and the call.
 */
public final class n_2 implements Runnable {
    public final LicensePlugin plugin;
    public final String key;
    public final PluginCall call;

    // The index only tags the task.
    public n_2(LicensePlugin plugin, String key, PluginCall call, int index) {
        this.plugin = plugin;
        this.key = key;
        this.call = call;
    }

    @Override
    public final void run() {
        LicensePlugin.runActivate(plugin, key, call);
    }
}
