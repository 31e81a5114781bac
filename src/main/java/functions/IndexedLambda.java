/*
 * A Supplier that dispatches on a fixed index, so one class serves as two different functions.
 */
package functions;

import android.content.pm.ApplicationInfo;

import br.com.raldato.app.license.LicensePlugin;

import java.util.function.Supplier;

import license.LicenseManager;

/**
 * Runs a function chosen by index on its receiver: 3 the manager's integrity check, anything else
 * LicensePlugin.provideManager.
 */
public final class IndexedLambda implements Supplier<Object> {
    public final int index;
    public final Object receiver;

    public IndexedLambda(int index, Object receiver) {
        this.index = index;
        this.receiver = receiver;
    }

    @Override
    public final Object get() {
        switch (index) {
            case 3:
                // A debuggable build counts as tampered.
                LicenseManager manager = (LicenseManager) receiver;
                // Returns a boxed Boolean: true when the FLAG_DEBUGGABLE bit is clear in the app's
                // flags, false when it is set.
                return (manager.appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
            default:
                // The receiver must be a LicensePlugin here, or the cast throws
                // ClassCastException.
                return LicensePlugin.provideManager((LicensePlugin) receiver);
        }
    }
}
