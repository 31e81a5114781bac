package com.getcapacitor;

import br.com.raldato.app.license.LicensePlugin;

/**
 * Runs LicensePlugin.runStartTrial with the name, the phone and the call.
 */
public final class b_2 implements Runnable {
    public final LicensePlugin plugin;
    public final String name;
    public final String phone;
    public final PluginCall call;

    // The index only tags the task.
    public b_2(LicensePlugin plugin, String name, String phone, PluginCall call, int index) {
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
