/*
 * Runnable that forwards a plugin call to one LicensePlugin handler chosen by index: 0 renew, 1
 * deactivate, 2 check update, and any other value get status.
 */
package license;

import br.com.raldato.app.license.LicensePlugin;

import com.getcapacitor.PluginCall;

public final class PluginCallTask implements Runnable {
    public final int taskIndex;
    public final PluginCall call;
    public final LicensePlugin plugin;

    public PluginCallTask(LicensePlugin licensePlugin, PluginCall call) {
        // The two-argument form fixes index 3, which the default branch sends to get status.
        this.taskIndex = 3;
        this.call = call;
        this.plugin = licensePlugin;
    }

    public PluginCallTask(LicensePlugin licensePlugin, PluginCall call, int taskIndex) {
        this.taskIndex = taskIndex;
        this.plugin = licensePlugin;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (taskIndex) {
            case 0:
                LicensePlugin.runRenew(plugin, call);
                return;
            case 1:
                LicensePlugin.runDeactivate(plugin, call);
                return;
            case 2:
                LicensePlugin.runCheckUpdate(plugin, call);
                return;
            default:
                LicensePlugin.runGetStatus(plugin, call);
                return;
        }
    }
}
