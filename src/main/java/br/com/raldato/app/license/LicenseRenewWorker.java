package br.com.raldato.app.license;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import license.LicenseManager;

/**
 * Renova a licença em segundo plano. Uma falha vira resultado de falha, sem lançar exceção.
 */
public final class LicenseRenewWorker extends Worker {

    public LicenseRenewWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Schedules the renewal as unique periodic work: a schedule that already exists is kept.
     */
    public static void schedule(Context context) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("license_renew", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(LicenseRenewWorker.class, 12, TimeUnit.HOURS).build());
    }

    @Override
    public final Result doWork() {
        try {
            LicenseManager manager = LicenseManager.Companion.getInstance(getApplicationContext());
            // Holds the same lock the plugin uses, so this renewal cannot run at the same time as
            // one from the plugin.
            synchronized (manager.lock) {
                manager.renew(false);
            }
            // This result is returned whatever string renew gives back. Only an exception leads to
            // the other result.
            return Result.success();
        } catch (Exception e) {
            return Result.failure();
        }
    }
}
