package br.com.raldato.app.license;

import android.content.Context;

import androidx.emoji2.text.d;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import d1.s_2;
import d1.t_2;
import d1.u_2;

import license.LicenseManager;

/**
 * Renova a licença em segundo plano. Uma falha vira resultado de falha, sem lançar exceção.
 */
public final class LicenseRenewWorker extends Worker {

    public LicenseRenewWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final u_2 c() {
        try {
            d companion = LicenseManager.worker;
            Context context = this.a_3;
            LicenseManager workerInstance = companion.v(context);
            // Holds the same lock the plugin uses, so this renewal cannot run at the same time as
            // one from the plugin.
            synchronized (workerInstance.lock) {
                workerInstance.renew(false);
            }
            // This result is returned whatever string renew gives back. Only an exception leads to
            // the other result.
            return new t_2();
        } catch (Exception e) {
            return new s_2();
        }
    }
}
