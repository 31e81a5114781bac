package br.com.raldato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.work.WorkInfo;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence plugin's jobs, called as the web layer calls them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LicensePluginTest {
    /**
     * Static so the APK is built once per JVM and reused by every test.
     */
    static File update;
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("valore_license", 0);

    @Before
    public void serve() throws Exception {
        if (update == null) {
            update = Host.apk("br.com.raldato.app", 5);
        }
        // Host.serve keeps the server running when called with the same APK and version, so this
        // is cheap after the first test.
        Host.serve(update, 5);
    }

    private static JSONObject call(Host host, String method, String options) throws Exception {
        // Replies wrap the plugin's result in data; this unwraps it.
        return host.call("ValoreLicense", method, new JSONObject(options)).getJSONObject("data");
    }

    private boolean heardStatus(Host host, String state) {
        // Events for a kept listener call are logged with save true; this finds any that carried
        // the given state.
        return host.log.stream().anyMatch(line -> line.contains("\"save\":true") && line.contains("\"state\":\"" + state + "\""));
    }

    private void waitFor(Host host, String key) throws InterruptedException {
        // Polls for up to 20 s, pumping the main looper so background work can report, until the
        // key is stored.
        for (long deadline = System.currentTimeMillis() + 20_000; !prefs.contains(key) && System.currentTimeMillis() < deadline; ) {
            host.pump();
            Thread.sleep(20);
        }
        assertTrue(key, prefs.contains(key));
    }

    @Test
    public void activateIsRefusedByTheServer() throws Exception {
        JSONObject reply = call(new Host(), "activate", "{\"key\":\"AB12-CD34\"}");
        assertFalse(reply.getBoolean("ok"));
        assertEquals("invalid_key", reply.getString("error"));
        assertEquals("none", reply.getJSONObject("status").getString("state"));
        assertNull(prefs.getString("license_key", null));
    }

    @Test
    public void endedTrialIsStoredAndHeard() throws Exception {
        Host host = new Host();
        host.call("ValoreLicense", "addListener", new JSONObject().put("eventName", "statusChanged"));
        JSONObject reply = call(host, "startTrial", "{\"name\":\"Ana\",\"phone\":\"11 5555-0000\"}");
        assertEquals("trial_ended", reply.getString("error"));
        // The refused trial still records a trial status and reports it to the listener.
        assertEquals("trial_ended", reply.getJSONObject("status").getString("state"));
        assertTrue(reply.getJSONObject("status").getBoolean("trial"));
        assertTrue(heardStatus(host, "trial_ended"));
    }

    @Test
    public void deactivateUnlinksTheStoredKey() throws Exception {
        Host host = new Host();
        // With no stored key deactivate is refused; once one is stored it succeeds, keeping the
        // key with the state unlinked.
        assertEquals("not_activated", call(host, "deactivate", "{}").getString("error"));
        prefs.edit().putString("license_key", "AB12-CD34").commit();
        JSONObject reply = call(host, "deactivate", "{}");
        assertTrue(reply.getBoolean("ok"));
        assertEquals("unlinked", reply.getJSONObject("status").getString("state"));
        assertTrue(reply.getJSONObject("status").getBoolean("hasKey"));
    }

    @Test
    public void forcedRenewalOfARefusedKeyRevokes() throws Exception {
        Host host = new Host();
        host.call("ValoreLicense", "addListener", new JSONObject().put("eventName", "statusChanged"));
        prefs.edit().putString("license_key", "AB12-CD34").commit();
        JSONObject reply = call(host, "renew", "{}");
        // A forced renew sends the stored key; the refusal turns the state to revoked and reaches
        // the listener.
        assertEquals("invalid_key", reply.getString("result"));
        assertEquals("revoked", reply.getJSONObject("status").getString("state"));
        assertTrue(heardStatus(host, "revoked"));
    }

    @Test
    public void statusReportsKeyHintDeviceAndVersion() throws Exception {
        prefs.edit().putString("license_key", "ABCDEFG").putString("flag", "unlinked").commit();
        JSONObject status = call(new Host(), "getStatus", "{}");
        assertEquals("unlinked", status.getString("state"));
        // keyHint is the last four characters of the stored key; the versionCode 4 is the app's
        // own, below the 5 served.
        assertEquals("DEFG", status.getString("keyHint"));
        assertEquals("robolectric robolectric", status.getString("deviceModel"));
        assertEquals(4, status.getInt("versionCode"));
        assertEquals(0, status.getLong("daysLeft"));
    }

    @Test
    public void checkUpdateReadsTheLastReplysUpdate() throws Exception {
        Host host = new Host();
        // Before any server reply there is no update to report; the refused activate still brings
        // back the server's update details.
        assertFalse(call(host, "checkUpdate", "{}").getBoolean("available"));
        call(host, "activate", "{\"key\":\"AB12-CD34\"}");
        JSONObject update = call(host, "checkUpdate", "{}");
        assertTrue(update.getBoolean("available"));
        assertEquals(5, update.getInt("versionCode"));
        assertEquals("/updates/app-5.apk", update.getString("apkPath"));
        assertEquals(update.length(), 64, update.getString("sha256").length());
        assertEquals("suporte@valore.example", update.getJSONObject("support").getString("email"));

        // Serving an APK at the app's own version 4 makes the next reply report no update, while
        // the support details remain.
        Host.serve(Host.apk("br.com.raldato.app", 4), 4);
        call(host, "activate", "{\"key\":\"AB12-CD34\"}");
        update = call(host, "checkUpdate", "{}");
        assertFalse(update.getBoolean("available"));
        assertFalse(update.has("versionCode"));
        assertTrue(update.has("support"));
    }

    @Test
    public void renewsOnLoadAndOnResume() throws Exception {
        prefs.edit().putString("license_key", "AB12-CD34").commit();
        Host host = new Host();
        // Building Host loads the plugin, which renews with the stored key; the refusal leaves
        // flag revoked.
        waitFor(host, "last_renew_attempt");
        assertEquals("revoked", prefs.getString("flag", null));
        host.call("ValoreLicense", "addListener", new JSONObject().put("eventName", "statusChanged"));
        // Removing the marker lets the wait below tell the renewal on resume from the one on load.
        prefs.edit().remove("last_renew_attempt").commit();
        host.resume();
        waitFor(host, "last_renew_attempt");
        for (long deadline = System.currentTimeMillis() + 10_000; !heardStatus(host, "revoked") && System.currentTimeMillis() < deadline; ) {
            host.pump();
        }
        assertTrue(heardStatus(host, "revoked"));
    }

    @Test
    public void loadSchedulesTheRenewalWorkerAndWorkManagerRunsIt() throws Exception {
        WorkInfo info = new Host().renewalWork();
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        // A 12-hour period, and a next run more than an hour away, show the worker ran once.
        assertEquals(12 * 3_600_000L, info.getPeriodicityInfo().getRepeatIntervalMillis());
        assertTrue("ran once", info.getNextScheduleTimeMillis() > System.currentTimeMillis() + 3_600_000L);
    }
}
