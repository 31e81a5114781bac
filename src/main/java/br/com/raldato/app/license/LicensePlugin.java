/*
 * Exposes license activation, trial start, deactivation, renewal, status and update checks to the
 * web layer as a Capacitor plugin named ValoreLicense. Each plugin method reads its arguments and
 * queues a task. Work that changes state, and update checks, share one single-thread executor, so
 * they run one at a time in the order they were submitted. Status requests use a second executor
 * of their own. The helpers call the shared LicenseManager while holding its lock, build a
 * JSObject reply around status(), resolve the call and emit statusChanged events to listeners.
 * load() also schedules periodic background renewal and queues a startup task.
 */
package br.com.raldato.app.license;

import android.content.SharedPreferences;

import backend.DeviceInfo;
import backend.LicenseCache;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import common.LazyValue;
import common.ValuePair;

import functions.IndexedLambda;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import license.ActionResult;
import license.ActivateTask;
import license.Evaluation;
import license.LicenseManager;
import license.LicensePayload;
import license.LicensePluginRunnable;
import license.LicenseState;
import license.PluginCallTask;
import license.StartTrialTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ponte Capacitor ↔ LicenseManager (nativo). As chamadas rodam fora da thread principal
 * e os resultados retornam na call.
 */
@CapacitorPlugin(name = "ValoreLicense")
public final class LicensePlugin extends Plugin {

    /**
     * Single thread: activate, startTrial, deactivate, renew, checkUpdate and the load and resume
     * tasks all queue here, so none of them runs at the same time as another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // Fila separada para o status: não espera atrás do renew/activate.
    private final ExecutorService statusExecutor = Executors.newSingleThreadExecutor();
    private final LazyValue managerLazy = new LazyValue(new IndexedLambda(4, this));

    /**
     * Every helper and status() reaches the manager through this cast of managerLazy's value.
     */
    private LicenseManager getManager() {
        return (LicenseManager) managerLazy.get();
    }

    /**
     * Looks the manager up through the companion's getInstance, using the plugin's context.
     * provideManager exposes this to other classes.
     */
    private static final LicenseManager getManagerInstance(LicensePlugin plugin) {
        return LicenseManager.Companion.getInstance(plugin.getContext());
    }

    @Override
    public void load() {
        // Runs on the calling thread before any background task is queued. The evaluation it
        // returns is discarded here.
        getManager().loadEvaluation();
        // Falhas nesta etapa são ignoradas.
        try {
            // Scheduling errors are swallowed so that a WorkManager problem doesn't stop the
            // plugin from loading.
            LicenseRenewWorker.schedule(getContext());
        } catch (Exception e) {
        }
        // Going through the shared executor means this startup task runs in sequence with any
        // plugin calls that arrive after it.
        executor.execute(new LicensePluginRunnable(this, 1));
    }

    @Override
    public void handleOnResume() {
        // Each resume queues another task. Several quick resumes queue several tasks, which run
        // one after another.
        super.handleOnResume();
        // Re-check quando o app volta do background.
        executor.execute(new LicensePluginRunnable(this, 0));
    }

    // --- Registro de licença ---

    @PluginMethod
    public final void activate(PluginCall call) {
        String key = call.getString("key", null);
        // A missing key becomes an empty string, so the task never receives null.
        executor.execute(new ActivateTask(this, key == null ? "" : key, call));
    }

    @PluginMethod
    public final void startTrial(PluginCall call) {
        String name = call.getString("name", null);
        String phone = call.getString("phone", null);
        // Missing name or phone values become empty strings for the same reason.
        executor.execute(new StartTrialTask(this, name == null ? "" : name, phone == null ? "" : phone, call));
    }

    @PluginMethod
    public final void deactivate(PluginCall call) {
        executor.execute(new PluginCallTask(this, call, 1));
    }

    // --- Renovação ---

    @PluginMethod
    public final void renew(PluginCall call) {
        executor.execute(new PluginCallTask(this, call, 0));
    }

    // --- Status ---

    @PluginMethod
    public final void getStatus(PluginCall call) {
        statusExecutor.execute(new PluginCallTask(this, call));
    }

    @PluginMethod
    public final void checkUpdate(PluginCall call) {
        executor.execute(new PluginCallTask(this, call, 2));
    }

    // --- Helpers ---

    private final JSObject status() {
        // Builds the snapshot sent to JS. The state label and terminal flag come from the
        // evaluation, customer data and dates from the payload, renewal bookkeeping from prefs,
        // plus the device model and app version. Without a payload, numeric fields fall back to 0
        // and customerName falls back to an empty string.
        try {
            LicenseManager manager = getManager();
            SharedPreferences sp = manager.prefs;
            ValuePair loaded = manager.loadEvaluation();
            Evaluation evaluation = (Evaluation) loaded.first;
            LicensePayload payload = (LicensePayload) loaded.second;
            JSONObject status = new JSONObject().put("state", evaluation.state.label).put("readOnly", evaluation.state.terminal).put("customerName", payload != null ? payload.customerName : "");
            String keyHint = "";
            if (payload != null) {
                keyHint = payload.keyHint;
            } else {
                // With no payload, the hint is at most the last four characters of the stored key:
                // "ABCDEF12" gives "EF12" and "AB" gives "AB". With no key at all it stays empty.
                String licenseKey = manager.getLicenseKey();
                if (licenseKey != null) {
                    int length = licenseKey.length();
                    int hintLength = Math.min(length, 4);
                    keyHint = licenseKey.substring(length - hintLength);
                }
            }
            String lastError = sp.getString("last_error", "");
            // daysLeft rounds the remaining milliseconds up to whole days and clamps at 0. For
            // example, 1 ms left gives 1, exactly 86400000 ms gives 1, 86400001 ms gives 2, and a
            // past expiry gives 0. trial is also true when the state is TRIAL_ENDED, even without
            // a trial payload. versionCode 4 is the same constant that doCheckUpdate compares
            // against.
            status.put("keyHint", keyHint).put("hasKey", manager.getLicenseKey() != null).put("expiresAt", payload != null ? payload.expiresAt : 0L).put("trial", payload != null && payload.trial || evaluation.state == LicenseState.TRIAL_ENDED).put("warnAt", payload != null ? payload.warnAt : 0L).put("now", evaluation.effectiveNow).put("daysLeft", payload != null ? Math.max(0L, (payload.expiresAt - evaluation.effectiveNow + 86399999) / 86400000L) : 0L).put("lastRenewAt", sp.getLong("last_renew_ok", 0L)).put("lastAttemptAt", sp.getLong("last_renew_attempt", 0L)).put("lastError", lastError != null ? lastError : "").put("deviceModel", DeviceInfo.deviceModel()).put("appVersion", "1.0.3").put("versionCode", 4);
            return JSObject.fromJSONObject(status);
        } catch (Throwable e) {
            // Checked exceptions such as JSONException propagate unwrapped, so callers see the
            // original type.
            throw sneakyThrow(e);
        }
    }

    /**
     * The renewal runs under manager.lock, the same lock that activate, startTrial and deactivate
     * take here, so none of them overlaps it. Any exception collapses to the result "error".
     * statusChanged is emitted after every attempt, whether it succeeded or not, with status()
     * built outside the lock.
     */
    private final String renewAndNotify(boolean force) {
        String result;
        try {
            LicenseManager manager = getManager();
            synchronized (manager.lock) {
                result = manager.renew(force);
            }
        } catch (Exception e) {
            result = "error";
        }
        notifyListeners("statusChanged", status());
        return result;
    }

    // --- Tarefas em segundo plano ---

    private static final void doActivate(LicensePlugin plugin, String rawKey, PluginCall call) {
        ActionResult result;
        try {
            LicenseManager manager = plugin.getManager();
            synchronized (manager.lock) {
                result = manager.activate(rawKey);
            }
        } catch (Exception e) {
            // Falha inesperada vira erro de servidor.
            result = new ActionResult(false, "server", null, null, 12);
        }
        JSObject ret = new JSObject();
        ret.put("ok", result.ok);
        // status() is built twice: once for the reply, and again for the event, which fires only
        // when activation succeeded.
        ret.put("status", plugin.status());
        String error = result.error;
        if (error != null) {
            ret.put("error", error);
        }
        // Transfer counts are added only when the manager supplied them, so JS should treat them
        // as optional.
        Number transfersUsed = result.transfersUsed;
        if (transfersUsed != null) {
            ret.put("transfersUsed", transfersUsed.intValue());
        }
        Number maxTransfers = result.maxTransfers;
        if (maxTransfers != null) {
            ret.put("maxTransfers", maxTransfers.intValue());
        }
        if (result.ok) {
            plugin.notifyListeners("statusChanged", plugin.status());
        }
        call.resolve(ret);
    }

    /**
     * Missing or unparsable update data leaves info null, which is reported as available=false
     * with no details.
     */
    private static final void doCheckUpdate(LicensePlugin plugin, PluginCall call) {
        JSONObject info = null;
        try {
            LicenseManager manager = plugin.getManager();
            LicenseCache cache = manager.api;
            String json = cache.readUpdateJson();
            if (json != null) {
                info = new JSONObject(json);
            }
        } catch (Exception e) {
            // Sem dados de atualização legíveis: segue como indisponível.
        }
        int versionCode;
        if (info != null) {
            versionCode = info.optInt("versionCode", 0);
        } else {
            versionCode = 0;
        }
        JSObject ret = new JSObject();
        // An update counts only when its versionCode is above the built-in 4. A value of 5 adds
        // versionName, notes, url, size and sha256. A value of 4 or less reports only
        // available=false, currentVersionCode and any support object.
        ret.put("available", versionCode > 4);
        ret.put("currentVersionCode", 4);
        if (info != null) {
            // The support object is passed through even when no update is available.
            JSONObject support = info.optJSONObject("support");
            if (support != null) {
                try {
                    ret.put("support", JSObject.fromJSONObject(support));
                } catch (JSONException e) {
                    throw sneakyThrow(e);
                }
            }
        }
        if (info != null && versionCode > 4) {
            ret.put("versionCode", versionCode);
            ret.put("versionName", info.optString("versionName"));
            ret.put("notes", info.optString("notes"));
            ret.put("url", info.optString("url"));
            ret.put("size", info.optLong("size"));
            ret.put("sha256", info.optString("sha256"));
            // apkPath is added only when the key is present, so JS can tell "absent" apart from an
            // empty string.
            if (info.has("apkPath")) {
                ret.put("apkPath", info.optString("apkPath"));
            }
        }
        call.resolve(ret);
    }

    private static final void doDeactivate(LicensePlugin plugin, PluginCall call) {
        ActionResult result;
        try {
            LicenseManager manager = plugin.getManager();
            synchronized (manager.lock) {
                result = manager.deactivate();
            }
        } catch (Exception e) {
            // Falha inesperada vira erro de servidor.
            result = new ActionResult(false, "server", null, null, 12);
        }
        JSObject ret = new JSObject();
        ret.put("ok", result.ok);
        ret.put("status", plugin.status());
        String error = result.error;
        if (error != null) {
            ret.put("error", error);
        }
        // Like activate, the event fires only when deactivation succeeded.
        if (result.ok) {
            plugin.notifyListeners("statusChanged", plugin.status());
        }
        call.resolve(ret);
    }

    private static final void doGetStatus(PluginCall call, LicensePlugin plugin) {
        call.resolve(plugin.status());
    }

    private static final void onResumeRenew(LicensePlugin plugin) {
        plugin.renewAndNotify(false);
    }

    private static final void onLoadRenew(LicensePlugin plugin) {
        plugin.renewAndNotify(false);
    }

    private static final void doRenew(LicensePlugin plugin, PluginCall call) {
        // An explicit renew passes force=true, while the load and resume paths pass false. The
        // reply carries the manager's result string next to a fresh status.
        String result = plugin.renewAndNotify(true);
        JSObject ret = new JSObject();
        ret.put("result", result);
        ret.put("status", plugin.status());
        call.resolve(ret);
    }

    private static final void doStartTrial(LicensePlugin plugin, String name, String phone, PluginCall call) {
        ActionResult result;
        try {
            LicenseManager manager = plugin.getManager();
            synchronized (manager.lock) {
                result = manager.startTrial(name, phone);
            }
        } catch (Exception e) {
            // Falha inesperada vira erro de servidor.
            result = new ActionResult(false, "server", null, null, 12);
        }
        JSObject ret = new JSObject();
        ret.put("ok", result.ok);
        ret.put("status", plugin.status());
        String error = result.error;
        if (error != null) {
            ret.put("error", error);
        }
        // Unlike activate and deactivate, the event fires whether or not the trial started.
        plugin.notifyListeners("statusChanged", plugin.status());
        call.resolve(ret);
    }

    /**
     * These public static forwarders give classes outside this one access to the private helpers.
     * Each one passes its arguments straight through.
     */
    public static void runActivate(LicensePlugin plugin, String rawKey, PluginCall call) {
        doActivate(plugin, rawKey, call);
    }

    public static void runGetStatus(LicensePlugin plugin, PluginCall call) {
        doGetStatus(call, plugin);
    }

    public static LicenseManager provideManager(LicensePlugin plugin) {
        return getManagerInstance(plugin);
    }

    public static void runDeactivate(LicensePlugin plugin, PluginCall call) {
        doDeactivate(plugin, call);
    }

    public static void runCheckUpdate(LicensePlugin plugin, PluginCall call) {
        doCheckUpdate(plugin, call);
    }

    public static void runRenew(LicensePlugin plugin, PluginCall call) {
        doRenew(plugin, call);
    }

    public static void runOnResume(LicensePlugin plugin) {
        onResumeRenew(plugin);
    }

    public static void runOnLoad(LicensePlugin plugin) {
        onLoadRenew(plugin);
    }

    public static void runStartTrial(LicensePlugin plugin, String name, String phone, PluginCall call) {
        doStartTrial(plugin, name, phone, call);
    }

    // Relança exceções verificadas sem declará-las.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The declared RuntimeException is never returned. The return type lets callers write
        // throw sneakyThrow(e) so the compiler treats the branch as ending, and the unchecked cast
        // to T lets a checked exception be rethrown without a throws clause.
        throw (T) thrown;
    }

}
