/*
 * Packs the plugin, name, phone and call into fields so a start-trial request can run later as a
 * Runnable on whatever thread or executor receives it; run passes all four unchanged to
 * LicensePlugin.runStartTrial.
 */
package license;

import br.com.raldato.app.license.LicensePlugin;

import com.getcapacitor.PluginCall;

/**
 * Runs LicensePlugin.runStartTrial with the name, the phone and the call.
 */
public final class StartTrialTask implements Runnable {
    public final LicensePlugin plugin;
    public final String name;
    public final String phone;
    public final PluginCall call;

    public StartTrialTask(LicensePlugin plugin, String name, String phone, PluginCall call) {
        this.plugin = plugin;
        this.name = name;
        this.phone = phone;
        this.call = call;
    }

    @Override
    public final void run() {
        LicensePlugin.runStartTrial(plugin, name, phone, call);
    }
}
