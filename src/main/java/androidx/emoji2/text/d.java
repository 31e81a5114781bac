package androidx.emoji2.text;

import android.content.Context;

import license.LicenseManager;

/**
 * LicenseManager's companion: hands out the one manager of the process, kept in
 * LicenseManager.instance.
 */
public final class d {

    // The index only tags the companion.
    public d(int index) {
    }

    public final LicenseManager v(Context context) {
        LicenseManager manager = LicenseManager.instance;
        if (manager == null) {
            synchronized (this) {
                manager = LicenseManager.instance;
                if (manager == null) {
                    manager = new LicenseManager(context);
                    LicenseManager.instance = manager;
                }
            }
        }
        return manager;
    }
}
