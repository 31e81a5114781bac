package d1;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import br.com.raldato.app.license.LicenseRenewWorker;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the background licence renewal.
 */
public final class d0_2 {

    private d0_2() {
    }

    /**
     * Unique periodic work: a schedule that already exists is kept.
     */
    public static void G(Context context) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("license_renew", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(LicenseRenewWorker.class, 12, TimeUnit.HOURS).build());
    }
}
