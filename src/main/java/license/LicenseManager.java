/*
 * Process-wide coordinator for activating, renewing, deactivating and trialing a license on this
 * device, and for working out the current license state. Network actions go through
 * LicenseCache.request and branch on the response type: Offline and Invalid become error codes,
 * while a Signed reply's status decides whether storeLicense verifies and saves the returned
 * license or a state flag is recorded. All persistent data lives in one private preferences file:
 * signed license data and signature, the key, a state flag, renewal times and the clock snapshot.
 * loadEvaluation reads that back, verifies it for this device and hands everything to
 * StateEvaluator. saveFlag, loadEvaluation and storeLicense are synchronized on the manager, so
 * only one of them runs at a time.
 */
package license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import backend.ApiResponse;
import backend.DeviceInfo;
import backend.LicenseCache;

import collections.EmptyParams;

import common.LazyValue;
import common.ValuePair;

import evaluator.StateEvaluator;

import functions.IndexedLambda;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.util.LinkedHashMap;

import kotlin.NoWhenBranchMatchedException;

import org.json.JSONException;
import org.json.JSONObject;

import runtime.NullChecks;

import strings.StringOps;

import verification.LicenseVerifier;

public final class LicenseManager {
    /**
     * Written once by Companion.getInstance; volatile so a thread that sees the reference also
     * sees the fully constructed manager under double-checked locking.
     */
    public static volatile LicenseManager instance;
    public static final Companion Companion = new Companion();
    public final Context appContext;
    public final LicenseCache api;
    // Lazily computed; false means the app has been tampered with.
    public final LazyValue integrityCheck;
    public final Object lock;
    public final SharedPreferences prefs;
    public final DeviceInfo store;

    public LicenseManager(Context context) {
        // Only the application context is kept, since this object lives as long as the
        // process-wide instance.
        Context applicationContext = context.getApplicationContext();
        this.appContext = applicationContext;
        // One private preferences file holds every value this class reads or writes; its keys are
        // shared by readClockState, putClockState, storeLicense and the actions.
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("valore_license", Context.MODE_PRIVATE);
        NullChecks.checkValueNotNull("getSharedPreferences(...)", sharedPreferences);
        this.prefs = sharedPreferences;
        this.store = new DeviceInfo(applicationContext);
        this.api = new LicenseCache(this.store);
        this.integrityCheck = new LazyValue(new IndexedLambda(3, this));
        this.lock = new Object();
    }

    /**
     * Stores the state's label under flag; loadEvaluation maps it back by label, and storeLicense
     * removes it once a valid license is saved.
     */
    public final synchronized void saveFlag(LicenseState licenseState) {
        this.prefs.edit().putString("flag", licenseState.label).apply();
    }

    /**
     * Missing keys give the defaults of a never-anchored clock: 0 for times and offset, -1 for the
     * elapsed anchor and boot count, false for rolled back.
     */
    public final ClockState readClockState() {
        SharedPreferences sharedPreferences = this.prefs;
        return new ClockState(sharedPreferences.getLong("clock_max_seen", 0L), sharedPreferences.getLong("clock_anchor_trusted", 0L), sharedPreferences.getLong("clock_anchor_elapsed", -1L), sharedPreferences.getInt("clock_boot", -1), sharedPreferences.getLong("clock_offset", 0L), sharedPreferences.getBoolean("clock_rolled_back", false));
    }

    /**
     * Activates the given key; returns a failed result for tampering, an empty key, offline,
     * server or any non-ok status, and on ok stores the verified license together with the key.
     */
    public final ActionResult activate(String licenseKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException,
            UnrecoverableKeyException, JSONException {
        if (!isIntegrityOk()) {
            return new ActionResult(false, "tampered", (Integer) null, (Integer) null, 12);
        }
        // Surrounding whitespace is trimmed, so an input of only spaces counts as empty and
        // reaches the stored-key fallback.
        String key = StringOps.trim(licenseKey).toString();
        // An empty input falls back to the stored key.
        if (key.length() == 0) {
            String storedKey = getLicenseKey();
            key = storedKey == null ? "" : storedKey;
        }
        // Still empty when nothing was typed and no key, or an empty one, is stored.
        if (key.length() == 0) {
            return new ActionResult(false, "invalid_key", (Integer) null, (Integer) null, 12);
        }
        ApiResponse response = this.api.request("activate", key, EmptyParams.INSTANCE);
        if (response instanceof Offline) {
            return new ActionResult(false, "offline", (Integer) null, (Integer) null, 12);
        }
        if (response instanceof Invalid) {
            return new ActionResult(false, "server", (Integer) null, (Integer) null, 12);
        }
        // Offline, Invalid and Signed are the handled response types; any other subtype throws
        // instead of being read as success.
        if (!(response instanceof Signed)) {
            throw new NoWhenBranchMatchedException();
        }
        Signed signed = (Signed) response;
        String status = signed.status;
        JSONObject data = signed.data;
        if (status.equals("ok")) {
            // Any failure in storeLicense, such as missing license fields or a license that does
            // not verify for this device, is reported as a server error, and nothing has been
            // written by then.
            try {
                storeLicense(key, ((Signed) response).data);
                // Mask 2 drops only the error; optInt yields 0 when the server omitted a count.
                return new ActionResult(true, (String) null, Integer.valueOf(((Signed) response).data.optInt("transfersUsed")), Integer.valueOf(((Signed) response).data.optInt("maxTransfers")), 2);
            } catch (Exception e) {
                return new ActionResult(false, "server", (Integer) null, (Integer) null, 12);
            }
        }
        // Only transfer_limit carries the server's counts on failure; any other status is passed
        // through verbatim as the error code.
        return status.equals("transfer_limit") ? new ActionResult(false, "transfer_limit", Integer.valueOf(data.optInt("transfersUsed")), Integer.valueOf(data.optInt("maxTransfers"))) : new ActionResult(false, status, (Integer) null, (Integer) null, 12);
    }

    /**
     * Unlinks the stored license on the server; unlike activate, renew and startTrial it does not
     * consult the integrity check.
     */
    public final ActionResult deactivate() throws InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException,
            UnrecoverableKeyException, JSONException {
        String licenseKey = getLicenseKey();
        // Without a stored key there is nothing to unlink, so no request is made.
        if (licenseKey == null) {
            return new ActionResult(false, "not_activated", (Integer) null, (Integer) null, 12);
        }
        ApiResponse response = this.api.request("deactivate", licenseKey, EmptyParams.INSTANCE);
        if (response instanceof Offline) {
            return new ActionResult(false, "offline", (Integer) null, (Integer) null, 12);
        }
        if (response instanceof Invalid) {
            return new ActionResult(false, "server", (Integer) null, (Integer) null, 12);
        }
        if (!(response instanceof Signed)) {
            throw new NoWhenBranchMatchedException();
        }
        String status = ((Signed) response).status;
        if (status.equals("ok") || status.equals("not_activated") || status.equals("moved")) {
            // ok, not_activated and moved are all accepted: the signed license is dropped and the
            // state marked unlinked, while license_key stays, so activate with an empty input can
            // reuse it.
            this.prefs.edit().remove("license_data").remove("license_sig").putString("flag", LicenseState.UNLINKED.label).apply();
            // Mask 14 nulls the error and both counts.
            return new ActionResult(true, (String) null, (Integer) null, (Integer) null, 14);
        }
        return new ActionResult(false, status, (Integer) null, (Integer) null, 12);
    }

    /**
     * Refreshes the license from the server and returns a status word: skipped, a state label,
     * offline, server, or the server's own status. Steps run as integrity and key checks, hourly
     * throttling, a local state check, then the request.
     */
    public final String renew(boolean force) throws InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException,
            UnrecoverableKeyException, JSONException {
        LicenseState licenseState;
        if (!isIntegrityOk()) {
            return "skipped";
        }
        String licenseKey = getLicenseKey();
        if (licenseKey == null) {
            return "skipped";
        }
        // The evaluation also persists the updated clock snapshot, so renewals skipped by the
        // hourly throttle still advance the clock tracking.
        ValuePair loaded = loadEvaluation();
        Evaluation evaluation = (Evaluation) loaded.first;
        long currentTimeMillis = System.currentTimeMillis();
        // An active license renewed successfully within the last hour is not renewed again unless forced.
        if (!force && evaluation.state == LicenseState.ACTIVE) {
            long sinceLastOk = currentTimeMillis - this.prefs.getLong("last_renew_ok", 0L);
            // The lower bound means a last success stamped later than the current wall time never
            // suppresses renewal; for example a success 30 minutes ago gives 1,800,000 and is
            // skipped.
            if (0 <= sinceLastOk && sinceLastOk < 3600000) {
                return "skipped";
            }
        }
        LicenseState state = evaluation.state;
        // Moved and unlinked licenses are not renewed; their label is returned without contacting
        // the server.
        if (state == LicenseState.MOVED || state == LicenseState.UNLINKED) {
            return state.label;
        }
        // The attempt time is written before the request, so it is kept even when the call ends
        // offline or with an error.
        this.prefs.edit().putLong("last_renew_attempt", currentTimeMillis).apply();
        ApiResponse response = this.api.request("renew", licenseKey, EmptyParams.INSTANCE);
        // Offline and server results return without recording last_error.
        if (response instanceof Offline) {
            return "offline";
        }
        if (response instanceof Invalid) {
            return "server";
        }
        if (!(response instanceof Signed)) {
            throw new NoWhenBranchMatchedException();
        }
        String status = ((Signed) response).status;
        // A switch on the string's hash, where each case still checks equals because different
        // strings can share a hash; a mismatch or unknown status is saved as last_error and
        // returned.
        switch (status.hashCode()) {
            case -952833001:
                if (status.equals("invalid_key")) {
                    // invalid_key and revoked both end in REVOKED; after the switch, the mapped
                    // state is saved with saveFlag and the status returned.
                    licenseState = LicenseState.REVOKED;
                    break;
                }
                this.prefs.edit().putString("last_error", status).apply();
                return status;
            case -43760795:
                if (status.equals("not_activated")) {
                    licenseState = LicenseState.UNLINKED;
                    break;
                }
                this.prefs.edit().putString("last_error", status).apply();
                return status;
            case 3548:
                if (status.equals("ok")) {
                    try {
                        // A null key keeps the stored license_key while the license data,
                        // signature and clock anchor are replaced.
                        storeLicense((String) null, ((Signed) response).data);
                        return status;
                    } catch (Exception e) {
                        return "server";
                    }
                }
                this.prefs.edit().putString("last_error", status).apply();
                return status;
            case 104087219:
                if (status.equals("moved")) {
                    licenseState = LicenseState.MOVED;
                    break;
                }
                this.prefs.edit().putString("last_error", status).apply();
                return status;
            case 1100137118:
                if (status.equals("revoked")) {
                    licenseState = LicenseState.REVOKED;
                    break;
                }
                this.prefs.edit().putString("last_error", status).apply();
                return status;
            default:
                this.prefs.edit().putString("last_error", status).apply();
                return status;
        }
        saveFlag(licenseState);
        return status;
    }

    /**
     * Requests a trial for a device with no stored key; blank name or phone values are left out of
     * the request rather than sent empty.
     */
    public final ActionResult startTrial(String name, String phone) throws InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            SignatureException, UnrecoverableKeyException, JSONException {
        if (!isIntegrityOk()) {
            return new ActionResult(false, "tampered", (Integer) null, (Integer) null, 12);
        }
        if (getLicenseKey() != null) {
            return new ActionResult(false, "has_license", (Integer) null, (Integer) null, 12);
        }
        LinkedHashMap params = new LinkedHashMap();
        if (!StringOps.isBlank(name)) {
            params.put("name", StringOps.trim(name).toString());
        }
        if (!StringOps.isBlank(phone)) {
            params.put("phone", StringOps.trim(phone).toString());
        }
        ApiResponse response = this.api.request("trial", "trial", params);
        if (response instanceof Offline) {
            return new ActionResult(false, "offline", (Integer) null, (Integer) null, 12);
        }
        if (response instanceof Invalid) {
            return new ActionResult(false, "server", (Integer) null, (Integer) null, 12);
        }
        if (!(response instanceof Signed)) {
            throw new NoWhenBranchMatchedException();
        }
        String status = ((Signed) response).status;
        if (status.equals("ok")) {
            try {
                // The trial license is stored without a key, so getLicenseKey stays null and a
                // later startTrial still passes the has_license check.
                storeLicense((String) null, ((Signed) response).data);
                return new ActionResult(true, (String) null, (Integer) null, (Integer) null, 14);
            } catch (Exception e) {
                return new ActionResult(false, "server", (Integer) null, (Integer) null, 12);
            }
        }
        // A server-reported ended trial is also saved as the TRIAL_ENDED flag for later
        // evaluations.
        if (status.equals("trial_ended")) {
            saveFlag(LicenseState.TRIAL_ENDED);
            return new ActionResult(false, "trial_ended", (Integer) null, (Integer) null, 12);
        }
        return new ActionResult(false, status, (Integer) null, (Integer) null, 12);
    }

    /**
     * Builds the current evaluation plus the verified payload, which is null when no license is
     * stored or it fails verification; the evaluator's clock snapshot is persisted before
     * returning.
     */
    public final synchronized ValuePair loadEvaluation() {
        if (!isIntegrityOk()) {
            // On failed integrity the stored license and clock are neither verified nor updated.
            return new ValuePair(new Evaluation(LicenseState.TAMPERED, System.currentTimeMillis(), readClockState()), null);
        }
        DeviceInfo store = this.store;
        LicensePayload payload;
        try {
            SharedPreferences prefs = this.prefs;
            String data = prefs.getString("license_data", null);
            SignedEnvelope envelope;
            String sig;
            // An envelope exists only when both data and signature are stored.
            if (data != null && (sig = prefs.getString("license_sig", null)) != null) {
                envelope = new SignedEnvelope(data, sig);
            } else {
                envelope = null;
            }
            if (envelope != null) {
                // The envelope is checked against this device's id and public key; a null result
                // leaves the payload null.
                payload = LicenseVerifier.verify(envelope, (String) ((LazyValue) store.deviceId).get(), store.devicePublicKey());
            } else {
                payload = null;
            }
        } catch (Exception e) {
            // Any exception during loading or verification counts as having no license rather than
            // propagating.
            payload = null;
        }
        String string = this.prefs.getString("flag", null);
        // An absent flag, or a label that no state has, leaves the flag state null.
        LicenseState licenseState = null;
        if (string != null) {
            LicenseState[] values = LicenseState.values();
            int length = values.length;
            int index = 0;
            while (true) {
                if (index >= length) {
                    break;
                }
                LicenseState candidate = values[index];
                if (candidate.label.equals(string)) {
                    licenseState = candidate;
                    break;
                } else {
                    index++;
                }
            }
        }
        ClockState readClockState = readClockState();
        long currentTimeMillis = System.currentTimeMillis();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        int bootCount = -1;
        try {
            // If the setting cannot be read the exception is swallowed and -1 is passed.
            bootCount = Settings.Global.getInt(this.appContext.getContentResolver(), "boot_count");
        } catch (Exception e) {
        }
        Evaluation evaluation = StateEvaluator.evaluate(payload, licenseState, readClockState, currentTimeMillis, elapsedRealtime, bootCount);
        SharedPreferences.Editor edit = this.prefs.edit();
        NullChecks.checkValueNotNull("edit(...)", edit);
        // Persisting the evaluator's clock keeps its max-seen and anchor values across calls and
        // restarts.
        putClockState(edit, evaluation.clock).apply();
        return new ValuePair(evaluation, payload);
    }

    public final String getLicenseKey() {
        // Null until activate stores a key; deactivate does not clear it.
        return this.prefs.getString("license_key", null);
    }

    public final boolean isIntegrityOk() {
        // Reads the lazily computed integrity value; activate, renew, startTrial and
        // loadEvaluation consult it first.
        return ((Boolean) this.integrityCheck.get()).booleanValue();
    }

    public static SharedPreferences.Editor putClockState(SharedPreferences.Editor editor, ClockState clockState) {
        // Writes the same six keys readClockState reads, without applying; the caller must apply
        // or commit the editor.
        return editor.putLong("clock_max_seen", clockState.maxSeen).putLong("clock_anchor_trusted", clockState.anchorTrusted).putLong("clock_anchor_elapsed", clockState.anchorElapsed).putInt("clock_boot", clockState.bootCount).putLong("clock_offset", clockState.offset).putBoolean("clock_rolled_back", clockState.rolledBack);
    }

    /**
     * Verifies a server license object and, only if it verifies, saves it with the key, clears the
     * flag and last error, stamps the renewal time and re-anchors the clock, all in one edit
     * applied at the end.
     */
    public final synchronized void storeLicense(String licenseKey, JSONObject data) throws InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, JSONException {
        // Expects data.license.data and data.license.sig; a missing field throws JSONException
        // before anything is written.
        JSONObject jSONObject = data.getJSONObject("license");
        String string = jSONObject.getString("data");
        NullChecks.checkValueNotNull("getString(...)", string);
        String string2 = jSONObject.getString("sig");
        NullChecks.checkValueNotNull("getString(...)", string2);
        LicensePayload payload = LicenseVerifier.verify(new SignedEnvelope(string, string2), (String) ((LazyValue) this.store.deviceId).get(), this.store.devicePublicKey());
        if (payload == null) {
            // Throwing here keeps an unverifiable license out of storage; callers turn it into a
            // server error.
            throw new IllegalStateException("licença não confere");
        }
        long currentTimeMillis = System.currentTimeMillis();
        SharedPreferences.Editor putLong = this.prefs.edit().putString("license_data", string).putString("license_sig", string2);
        // Renewal and trial pass null, so an existing key is kept or none is added.
        if (licenseKey != null) {
            putLong.putString("license_key", licenseKey);
        }
        SharedPreferences.Editor putLong2 = putLong.remove("flag").remove("last_error").putLong("last_renew_ok", currentTimeMillis);
        NullChecks.checkValueNotNull("putLong(...)", putLong2);
        long serverTime = payload.serverTime;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        int bootCount = -1;
        try {
            bootCount = Settings.Global.getInt(this.appContext.getContentResolver(), "boot_count");
        } catch (Exception e) {
        }
        // The server time becomes the trusted clock anchor.
        putLong2.putLong("clock_max_seen", serverTime).putLong("clock_anchor_trusted", serverTime).putLong("clock_anchor_elapsed", elapsedRealtime).putInt("clock_boot", bootCount).putLong("clock_offset", serverTime - currentTimeMillis).putBoolean("clock_rolled_back", false).apply();
    }

    /**
     * Hands out the one manager of the process, kept in instance.
     */
    public static final class Companion {

        /**
         * Double-checked locking: the unlocked read skips the monitor once created, and the
         * context is only used by the first call and ignored afterwards.
         */
        public final LicenseManager getInstance(Context context) {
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
}
