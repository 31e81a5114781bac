/*
 * Tests the ValoreUpdate plugin through Host calls made as the web layer makes them, with a
 * version-5 APK of this package passed to Host.serve before each test. The APK is built once and
 * kept in LicensePluginTest's static field, and its lowercase SHA-256 hex is the digest the calls
 * send. The tests read the replies' error names and the lines in host.log to check downloads,
 * progress events, install permission and the installer intent, and what load does with a file
 * already staged.
 */
package br.com.raldato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update plugin's jobs, called as the web layer calls them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePluginTest {
    /**
     * The installer intent as the Host logs it, opening the staged file through the file provider.
     */
    private static final String INSTALLER = "intent action=android.intent.action.VIEW data=content://br.com.raldato.app.fileprovider/updates/app-update.apk type=application/vnd.android.package-archive";
    private final File staged = new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates/app-update.apk");
    private String sha256;

    @Before
    public void serve() throws Exception {
        // Shared across test classes, so the APK is built once per JVM instead of once per test.
        if (LicensePluginTest.update == null) {
            LicensePluginTest.update = Host.apk("br.com.raldato.app", 5);
        }
        Host.serve(LicensePluginTest.update, 5);
        sha256 = sha256(LicensePluginTest.update);
    }

    /**
     * Two lowercase hex digits per byte, always 64 characters for SHA-256.
     */
    private static String sha256(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static JSONObject download(Host host, String path, String sha256, int versionCode) throws Exception {
        return host.call("ValoreUpdate", "download", new JSONObject().put("path", path).put("sha256", sha256)
                .put("versionCode", versionCode)).getJSONObject("data");
    }

    /**
     * Maps a reply to "ok" or its error name; a reply with neither gives an empty string.
     */
    private static String error(JSONObject reply) {
        return reply.optBoolean("ok") ? "ok" : reply.optString("error");
    }

    /**
     * Progress events are the addListener callback lines carrying a "received" field.
     */
    private static long progressEvents(Host host) {
        return host.log.stream().filter(line -> line.contains("\"methodName\":\"addListener\"") && line.contains("\"received\"")).count();
    }

    private static String install(Host host) throws Exception {
        return host.call("ValoreUpdate", "install", new JSONObject()).getJSONObject("data").getString("result");
    }

    @Test
    public void downloadsWithProgressOnceAndChecksTheArchive() throws Exception {
        Host host = new Host();
        host.call("ValoreUpdate", "addListener", new JSONObject().put("eventName", "progress"));
        // The digest is sent in upper case, so the plugin must compare digests without regard to
        // case.
        assertEquals("ok", error(download(host, "/updates/app-5.apk", sha256.toUpperCase(), 5)));
        long events = progressEvents(host);
        assertTrue(events > 0);
        assertTrue(host.log.stream().anyMatch(line -> line.contains("\"total\":" + LicensePluginTest.update.length())));
        // A staged file with a matching digest is reused, so no new progress events appear.
        assertEquals("ok", error(download(host, "/updates/app-5.apk", sha256, 5)));
        assertEquals("no second transfer", events, progressEvents(host));
        // Asking for version 6 while version 5 is served is refused, and the staged file is then
        // expected to be gone.
        assertEquals("invalid", error(download(host, "/updates/app-5.apk", sha256, 6)));
        assertFalse(staged.exists());
    }

    @Test
    public void downloadRefusals() throws Exception {
        Host host = new Host();
        // A path without a leading slash, a 63-character digest and version code 4 are all refused
        // as invalid before any transfer.
        assertEquals("invalid", error(download(host, "updates/app-5.apk", sha256, 5)));
        assertEquals("invalid", error(download(host, "/updates/app-5.apk", sha256.substring(1), 5)));
        assertEquals("invalid", error(download(host, "/updates/app-5.apk", sha256, 4)));
        // Every occurrence of the first hex digit becomes 'a' (or 'b' when it is 'a'), so
        // "3f3c..." turns into "afac...": still 64 valid hex characters, so only the checksum can
        // fail.
        assertEquals("checksum", error(download(host, "/updates/app-5.apk", sha256.replace(sha256.charAt(0), sha256.charAt(0) == 'a' ? 'b' : 'a'), 5)));
        // A path the server does not serve is reported as a server error.
        assertEquals("server", error(download(host, "/updates/other.apk", sha256, 5)));
        // post does not wait, so the second download starts while the first runs: it is refused as
        // busy, and the first still ends ok.
        String first = host.post("ValoreUpdate", "download", new JSONObject().put("path", "/updates/app-5.apk").put("sha256", sha256).put("versionCode", 5));
        String second = host.post("ValoreUpdate", "download", new JSONObject().put("path", "/updates/app-5.apk").put("sha256", sha256).put("versionCode", 5));
        assertEquals("busy", error(host.await(second).getJSONObject("data")));
        assertEquals("ok", error(host.await(first).getJSONObject("data")));
        // The staged file is removed so that the next call must reach the server, which now serves
        // nothing.
        staged.delete();
        Host.serve(null, -1);
        assertEquals("offline", error(download(host, "/updates/app-5.apk", sha256, 5)));
    }

    @Test
    public void installAsksForThePermissionThenStartsTheInstallerOnResume() throws Exception {
        Host host = new Host();
        host.call("ValoreUpdate", "addListener", new JSONObject().put("eventName", "installReady"));
        // With nothing staged, install reports missing.
        assertEquals("missing", install(host));
        download(host, "/updates/app-5.apk", sha256, 5);
        // With a file staged but no install permission, install reports permission and opens the
        // app's unknown-sources settings page.
        assertEquals("permission", install(host));
        assertTrue(host.log.contains("intent action=android.settings.MANAGE_UNKNOWN_APP_SOURCES data=package:br.com.raldato.app type=null"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // After the grant, resume starts the installer and fires installReady to the listener
        // saved as callback 1.
        host.resume();
        assertTrue(host.log.contains(INSTALLER));
        assertTrue("installReady", host.log.contains("{\"save\":true,\"callbackId\":\"1\",\"pluginId\":\"ValoreUpdate\",\"methodName\":\"addListener\",\"success\":true,\"data\":{}}"));
        // Cleared so the next check proves that install itself logs a new installer intent.
        host.log.clear();
        assertEquals("started", install(host));
        assertTrue(host.log.contains(INSTALLER));
    }

    /** Places file as the staged update, starts the app, and tells whether load kept it. */
    private boolean keptByLoad(File file) throws Exception {
        staged.getParentFile().mkdirs();
        Files.copy(file.toPath(), staged.toPath());
        // Downloads wait behind load's clean-up; a kept file matching the digest is not fetched again.
        JSONObject reply = download(new Host(), "/updates/app-5.apk", sha256(file), 5);
        // A kept file matches the digest and is reused (ok); a deleted one forces a fetch of the
        // served version-5 APK, whose digest differs from this file's (checksum).
        assertEquals(staged.exists() ? "ok" : "checksum", error(reply));
        return staged.exists();
    }

    @Test
    public void loadKeepsANewerStagedFile() throws Exception {
        // The served version-5 APK of this package is newer and stays staged.
        assertTrue(keptByLoad(LicensePluginTest.update));
    }

    @Test
    public void loadDeletesAStagedFileNotAboveVersion4() throws Exception {
        // Same package at version 4 is deleted at load.
        assertFalse(keptByLoad(Host.apk("br.com.raldato.app", 4)));
    }

    @Test
    public void loadDeletesAForeignStagedFile() throws Exception {
        // A version-5 APK of another package is deleted at load.
        assertFalse(keptByLoad(Host.apk("com.example.other", 5)));
    }
}
