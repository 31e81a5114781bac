package br.com.raldato.app.license;

import android.content.Context;

import androidx.emoji2.text.d;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import license.LicenseManager;

/**
 * Renova a licença em segundo plano. Uma falha vira resultado de falha, sem lançar exceção.
 */
public final class LicenseRenewWorker extends Worker {

    public LicenseRenewWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final Result doWork() {
        try {
            d companion = LicenseManager.worker;
            Context context = getApplicationContext();
            LicenseManager workerInstance = companion.v(context);
            // Holds the same lock the plugin uses, so this renewal cannot run at the same time as
            // one from the plugin.
            synchronized (workerInstance.lock) {
                workerInstance.renew(false);
            }
            // This result is returned whatever string renew gives back. Only an exception leads to
            // the other result.
            return Result.success();
        } catch (Exception e) {
            return Result.failure();
        }
    }
}
