/*
 * Tests the rules under the licence jobs with a fixed NOW and payloads whose warn and expiry times
 * fall 5 and 10 seconds after it. StateEvaluator is called directly with an explicit clock record
 * and times. LicenseVerifier gets hand-built envelopes, and LicenseManager gets seeded
 * preferences. The keystore stub is installed before each test.
 */
package br.com.raldato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import evaluator.StateEvaluator;

import license.ClockState;
import license.Evaluation;
import license.LicenseManager;
import license.LicensePayload;
import license.LicenseState;
import license.SignedEnvelope;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStore;

import verification.LicenseVerifier;

/** The rules the licence jobs rest on: states and clock, licence checks, inputs, refusals. */
@RunWith(RobolectricTestRunner.class)
public class LicenseRulesTest {
    private static final long NOW = 1_800_000_000_000L;
    /**
     * A clock record with nothing seen, so state() tests only payload, flag and time.
     */
    private static final ClockState FRESH = new ClockState(0, 0, -1, -1, 0, false);
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("valore_license", 0);

    @Before
    public void device() {
        AndroidKeyStore.install();
    }

    private static LicensePayload payload(boolean trial) {
        // Issued a second before NOW; warns at NOW + 5_000, expires at NOW + 10_000.
        return new LicensePayload(1, "device", "hash", NOW - 1000, NOW + 10_000, NOW + 5_000, NOW, "Ana", "CD34", trial);
    }

    private static LicenseState state(LicensePayload payload, LicenseState flag, long now) {
        return StateEvaluator.evaluate(payload, flag, FRESH, now, 0, -1).state;
    }

    @Test
    public void statesFollowFlagPayloadAndTime() {
        assertEquals(LicenseState.NONE, state(null, null, NOW));
        assertEquals(LicenseState.REVOKED, state(payload(false), LicenseState.REVOKED, NOW));
        assertEquals(LicenseState.ACTIVE, state(payload(false), null, NOW));
        // Both bounds are inclusive: exactly warnAt gives WARN and exactly expiresAt gives
        // EXPIRED; the same expiry turns a trial into TRIAL_ENDED, and a REVOKED flag wins over a
        // valid payload.
        assertEquals(LicenseState.WARN, state(payload(false), null, NOW + 5_000));
        assertEquals(LicenseState.EXPIRED, state(payload(false), null, NOW + 10_000));
        assertEquals(LicenseState.TRIAL, state(payload(true), null, NOW));
        assertEquals(LicenseState.TRIAL_ENDED, state(payload(true), null, NOW + 10_000));
    }

    @Test
    public void aClockMovedBackIsCaughtAndRemembered() {
        ClockState seen = new ClockState(NOW, NOW, -1, -1, 0, false);
        Evaluation small = StateEvaluator.evaluate(payload(false), null, seen, NOW - 60_000, 0, -1);
        assertEquals(LicenseState.ACTIVE, small.state);
        // A minute back is inside the tolerance: the state stays active and time is held at the
        // highest seen, NOW.
        assertEquals("never below the highest time seen", NOW, small.effectiveNow);
        Evaluation back = StateEvaluator.evaluate(payload(false), null, seen, NOW - StateEvaluator.TOLERANCE_MS - 1, 0, -1);
        assertEquals(LicenseState.CLOCK, back.state);
        assertTrue(back.clock.rolledBack);
        // The returned clock keeps the rollback, so passing it back in reports CLOCK even at a
        // later time.
        assertEquals(LicenseState.CLOCK, StateEvaluator.evaluate(payload(false), null, back.clock, NOW + 1000, 0, -1).state);
    }

    @Test
    public void withinOneBootTimeRunsFromTheAnchor() {
        ClockState anchored = new ClockState(NOW, NOW, 1_000, 7, 0, false);
        Evaluation later = StateEvaluator.evaluate(payload(false), null, anchored, NOW + 6_000, 7_000, 7);
        assertEquals(LicenseState.WARN, later.state);
        // The expected NOW + 6_000 is the stored NOW plus the 6_000 between the passed 7_000 and
        // the stored 1_000, both tagged 7; it passes warnAt, hence WARN, and becomes the new
        // highest seen.
        assertEquals(NOW + 6_000, later.effectiveNow);
        assertEquals(NOW + 6_000, later.clock.maxSeen);
        // The wall clock set back during the same boot.
        assertEquals(LicenseState.CLOCK, StateEvaluator.evaluate(payload(false), null, anchored, NOW - StateEvaluator.TOLERANCE_MS, 2_000_000, 7).state);
        // After a reboot the stored offset corrects the wall clock.
        assertEquals(NOW + 500, StateEvaluator.evaluate(payload(false), null, new ClockState(NOW, NOW, 1_000, 7, 500, false), NOW, 10, 8).effectiveNow);
    }

    @Test
    public void onlyTheServersSignatureOverThisDeviceVerifies() throws Exception {
        String data = new JSONObject().put("licenseId", 1).put("deviceId", "device").put("devicePubKeyHash", "hash")
                .put("issuedAt", 0).put("expiresAt", NOW).put("warnAt", NOW).put("serverTime", 0).toString();
        // A well-formed signature by another key.
        String derSignature = "MEUCIASnnYmceYvHkdNoRPCQ7Jyq8DjcLkUyY2Z8l1Zk/17MAiEAtHbU36ywbwUyNZIqHHLe7gphzoqElIluV80A3majanM=";
        // Each failure here, a signature by another key, undecodable Base64 or unparsable data,
        // gives null, not an exception.
        assertNull(LicenseVerifier.verify(new SignedEnvelope(data, derSignature), "device", "key"));
        assertNull(LicenseVerifier.verify(new SignedEnvelope(data, "not base64 !"), "device", "key"));
        assertNull(LicenseVerifier.verify(new SignedEnvelope("{", ""), "device", "key"));
        LicenseManager manager = new LicenseManager(context);
        JSONObject forged = new JSONObject().put("license", new JSONObject().put("data", data).put("sig", derSignature));
        // storeLicense throws on a licence that fails verification and writes neither the licence
        // data nor the key.
        assertThrows(IllegalStateException.class, () -> manager.storeLicense("AB12-CD34", forged));
        assertFalse(prefs.contains("license_data"));
        assertNull(manager.getLicenseKey());
    }

    @Test
    public void aDebuggableBuildIsRefusedEverything() throws Exception {
        // Marking the application debuggable makes every job refuse; renew returns skipped without
        // recording an attempt.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        LicenseManager manager = new LicenseManager(context);
        prefs.edit().putString("license_key", "AB12-CD34").commit();
        assertEquals("tampered", manager.activate("AB12-CD34").error);
        assertEquals("tampered", manager.startTrial("Ana", "").error);
        assertEquals("skipped", manager.renew(true));
        assertEquals(LicenseState.TAMPERED, ((Evaluation) manager.loadEvaluation().first).state);
        assertFalse(prefs.contains("last_renew_attempt"));
    }

    @Test
    public void blankInputsAndAStoredKey() throws Exception {
        Host.serve(null, -1);
        LicenseManager manager = new LicenseManager(context);
        // With no stored key a blank key is refused as invalid_key and renew is skipped; once a
        // key is stored, a blank activate falls back to it and fails only because the server is
        // offline.
        assertEquals("invalid_key", manager.activate(" \t ").error);
        assertEquals("skipped", manager.renew(true));
        prefs.edit().putString("license_key", "AB12-CD34").commit();
        assertEquals("the stored key is sent", "offline", manager.activate("  ").error);
        // A stored key blocks a trial with has_license.
        assertEquals("has_license", manager.startTrial("", " ").error);
    }

    @Test
    public void renewalRules() throws Exception {
        Host.serve(null, -1);
        LicenseManager manager = new LicenseManager(context);
        // A recent success does not skip without an active licence; the attempt is recorded even offline.
        prefs.edit().putString("license_key", "AB12-CD34").putLong("last_renew_ok", System.currentTimeMillis()).commit();
        assertEquals("offline", manager.renew(false));
        assertTrue(prefs.contains("last_renew_attempt"));
        prefs.edit().putString("flag", "unlinked").remove("last_renew_attempt").commit();
        // An unlinked flag ends a forced renewal before any attempt is recorded.
        assertEquals("unlinked", manager.renew(true));
        assertFalse(prefs.contains("last_renew_attempt"));
    }
}
