package br.com.raldato.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.getcapacitor.Bridge;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import license.LicenseManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stubs.AndroidKeyStore;
import stubs.ApiServer;

/**
 * Plays the device for the app under Robolectric: it supplies what a device has and Robolectric
 * lacks, starts MainActivity, and takes the web layer's side of the bridge. Every message the
 * bridge sends to the web layer and every activity the app starts goes to log, one a line.
 */
public final class Host {
    /**
     * Replies and events reach the web view wrapped in a call with this prefix; pump strips it and
     * the closing parenthesis so log holds bare JSON.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    public final List<String> log = new ArrayList<>();
    public final ActivityController<MainActivity> controller;
    public final Bridge bridge;
    private final ShadowWebView webView;
    private final Object androidBridge;
    private String lastScript;
    /**
     * Incremented before use, so the first call of each Host gets id 1.
     */
    private int nextCallbackId;
    private static ApiServer server;
    private static String serving;

    /** The stand-in server serving update (or none) at versionCode; a negative versionCode means offline. */
    public static void serve(File update, int versionCode) throws Exception {
        // Keyed on both arguments, so repeated calls with the same APK and version keep the
        // running server; serve(null, -1) stops any server and records "null:-1".
        String what = update + ":" + versionCode;
        if (!what.equals(serving)) {
            if (server != null) {
                server.stop();
            }
            server = versionCode < 0 ? null : new ApiServer(update, versionCode);
            serving = what;
        }
    }

    /** An APK of packageName at versionCode, made by Debian's aapt. */
    public static File apk(String packageName, int versionCode) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\"/>");
        File apk = new File(dir, packageName + "-" + versionCode + ".apk");
        // Builds an APK holding only that manifest, linked against the framework resources; a
        // nonzero exit status becomes IllegalStateException.
        if (new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        return apk;
    }

    public Host() {
        // The manager of an earlier app in this JVM holds that app's context.
        LicenseManager.instance = null;
        AndroidKeyStore.install();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        // Set before the activity is built, so it is in place when the bridge creates its web
        // view.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // A device creates the manifest's content providers at app start; Robolectric only on use.
        Robolectric.setupContentProvider(InitializationProvider.class, "br.com.raldato.app.androidx-startup");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
        webView = shadowOf(bridge.getWebView());
        // Kept as Object; post finds its postMessage method by reflection.
        androidBridge = webView.getJavascriptInterface("androidBridge");
        // Runs the tasks queued during startup and logs what they produced.
        pump();
    }

    /**
     * Posts a call as the web layer does and waits for its reply, or for the call to be kept for
     * later events (addListener). Returns the reply's JSON, or null for a kept call.
     */
    public JSONObject call(String pluginId, String method, JSONObject options) throws Exception {
        return await(post(pluginId, method, options));
    }

    /** Posts a call as the web layer does; returns its callback id. */
    public String post(String pluginId, String method, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++nextCallbackId);
        String message = new JSONObject().put("type", "message").put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", method).put("options", options).toString();
        androidBridge.getClass().getMethod("postMessage", String.class).invoke(androidBridge, message);
        return callbackId;
    }

    public JSONObject await(String callbackId) throws Exception {
        long deadline = System.currentTimeMillis() + 40_000;
        while (System.currentTimeMillis() < deadline) {
            pump();
            // Scans the whole log each pass, so a reply logged by an earlier pump is still found;
            // lines with save true are events for a kept call and are skipped.
            for (String line : log) {
                if (line.startsWith("{")) {
                    JSONObject reply = new JSONObject(line);
                    if (callbackId.equals(reply.optString("callbackId")) && !reply.optBoolean("save")) {
                        return reply;
                    }
                }
            }
            // A call kept for later events has no single reply; it counts as answered once the
            // bridge holds it.
            if (bridge.getSavedCall(callbackId) != null) {
                return null;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to call " + callbackId);
    }

    /** The renewal work that load scheduled, once WorkManager has run it and set its next run (or as it stands after 20 s). */
    public WorkInfo renewalWork() throws Exception {
        WorkInfo info = null;
        for (long deadline = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            pump();
            List<WorkInfo> work = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("license_renew").get();
            info = work.isEmpty() ? null : work.get(0);
            // A next run more than an hour away means the worker has run and WorkManager has set
            // the following period; until then polling continues every 20 ms.
            if (info != null && info.getNextScheduleTimeMillis() > System.currentTimeMillis() + 3_600_000L) {
                break;
            }
        }
        return info;
    }

    /** The app goes to the background and comes back. */
    public void resume() {
        // Leaves and returns to the app in lifecycle order; the pump lets tasks from the resume
        // handlers run.
        controller.pause().stop().restart().resume();
        pump();
    }

    /** Runs what is due on the main looper, logging the scripts run in the web view and the activities started. */
    public void pump() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            String script = webView.getLastEvaluatedJavascript();
            // Compares by reference, so a new evaluation is logged even when its text equals the
            // previous one, while the same string seen again on the next loop is not.
            if (script != null && script != lastScript) {
                lastScript = script;
                log.add(script.startsWith(FROM_NATIVE) ? script.substring(FROM_NATIVE.length(), script.length() - 1) : script);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                log.add("intent action=" + intent.getAction() + " data=" + intent.getData() + " type=" + intent.getType());
            }
            // Returns only once nothing is due, after logging what the last task produced.
            if (looper.isIdle()) {
                return;
            }
            looper.runOneTask();
        }
    }
}
