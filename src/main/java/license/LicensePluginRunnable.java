package license;

import br.com.raldato.app.license.LicensePlugin;

/**
 * Runs a LicensePlugin task chosen by index: 0 runs runOnResume, any other value runs runOnLoad.
 */
public final class LicensePluginRunnable implements Runnable {
    public final int taskIndex;
    public final LicensePlugin plugin;

    public LicensePluginRunnable(LicensePlugin licensePlugin, int taskIndex) {
        this.taskIndex = taskIndex;
        this.plugin = licensePlugin;
    }

    @Override
    public final void run() {
        switch (taskIndex) {
            case 0:
                LicensePlugin.runOnResume(plugin);
                return;
            // Any index other than 0.
            default:
                LicensePlugin.runOnLoad(plugin);
                return;
        }
    }
}
