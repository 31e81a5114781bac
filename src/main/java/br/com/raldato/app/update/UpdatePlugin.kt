/*
 * Runs an update flow across three plugin calls that share one staged archive file in the cache.
 * download validates its arguments, claims a busy flag and queues the fetch and checks on a single
 * background thread, then resolves the call from that thread. install launches the installer right
 * away, or it opens the permission screen and sets a flag that handleOnResume reads to launch the
 * installer once the user returns with permission. load queues a cleanup of a stale staged file on
 * the same thread, ahead of any download.
 */
package br.com.raldato.app.update

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

// Downloads an update APK, verifies it and hands it to the system package installer.
// On Android 8 and later the user must first allow this app as an install source, so
// install() opens that settings screen and the installer is launched on return.
//
// Before anything reaches the installer, the downloaded archive's SHA-256 is checked against
// the expected digest, and its package name and version code against the requested ones.
@CapacitorPlugin(name = "ValoreUpdate")
class UpdatePlugin : Plugin() {
    /**
     * With one worker thread, the load cleanup and every download run one after another and never
     * touch the staged file at the same time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set in download before work is queued and cleared on the worker thread, so a second call
     * made meanwhile resolves with "busy".
     */
    private val downloading = AtomicBoolean(false)
    /**
     * Links install to handleOnResume. It stays true until a resume finds the permission granted,
     * or until opening settings fails.
     */
    private var waitingPermission = false

    companion object {
        /**
         * download, load and isValidArchive all reject version codes at or below this value.
         */
        private const val FLOOR = 4L
    }

    // A staged archive that cannot be read or is not above the version floor is discarded.
    override fun load() {
        executor.execute {
            val staged = apk
            if (!staged.exists()) return@execute
            val version = archiveVersionCode(staged)
            // null covers an unreadable file, an archive of another package and a parsing
            // exception. For example, version 4 is deleted and version 5 is kept.
            if (version == null || version <= FLOOR) staged.delete()
        }
    }

    @PluginMethod
    fun download(call: PluginCall) {
        // Missing arguments become "" or 0, and both fail the checks below, so the call resolves
        // with "invalid".
        val path = call.getString("path", null) ?: ""
        val sha256 = (call.getString("sha256", null) ?: "").lowercase(Locale.ROOT)
        val versionCode = call.getInt("versionCode") ?: 0
        // Only the digest's length is checked here. Hex content is checked later, when the digest
        // is compared with the computed one.
        if (!path.startsWith("/") || sha256.length != 64 || versionCode <= FLOOR) {
            call.resolve(JSObject().apply { put("ok", false); put("error", "invalid") })
            return
        }
        // Claiming the flag with compareAndSet means only one of two calls made close together can
        // start a download.
        if (!downloading.compareAndSet(false, true)) {
            call.resolve(JSObject().apply { put("ok", false); put("error", "busy") })
            return
        }
        executor.execute {
            val result = try {
                // An archive that already matches the expected digest is not downloaded again.
                val pending = apk
                if (!pending.exists() || sha256Of(pending) != sha256) {
                    fetch(path)
                }

                val downloaded = apk
                // The digest is checked before the package and version, and either failure deletes
                // the staged file so it is not reused.
                when {
                    sha256Of(downloaded) != sha256 -> {
                        downloaded.delete()
                        JSObject().apply { put("ok", false); put("error", "checksum") }
                    }

                    !isValidArchive(downloaded, versionCode) -> {
                        downloaded.delete()
                        JSObject().apply { put("ok", false); put("error", "invalid") }
                    }

                    else -> JSObject().apply { put("ok", true) }
                }
            } catch (error: IOException) {
                // IOException is caught first, so connection, read and file errors report
                // "offline". Other exceptions, such as the HTTP status error from fetch, report
                // "server".
                JSObject().apply { put("ok", false); put("error", "offline") }
            } catch (error: Exception) {
                JSObject().apply { put("ok", false); put("error", "server") }
            } finally {
                // The flag is cleared before the call resolves, so JavaScript may call download
                // again as soon as it gets the result.
                downloading.set(false)
            }
            call.resolve(result)
        }
    }

    private fun fetch(path: String) {
        // Bytes go to a separate part file, so an interrupted transfer never replaces the staged
        // archive.
        val partial = File(directory, "app-update.part")
        // Trimming a trailing slash from the fixed base and appending a path that starts with "/"
        // leaves exactly one slash between them.
        val url = URL("https://api.updates.example".trimEnd('/') + path)
        val endpoint = url.openConnection() as HttpURLConnection
        endpoint.connectTimeout = 15_000
        endpoint.readTimeout = 30_000
        endpoint.useCaches = false
        try {
            if (endpoint.responseCode !in 200..299) {
                throw IllegalStateException("HTTP ${endpoint.responseCode}")
            }
            // contentLength is -1 when the server sends no length, so progress events then report
            // total as -1.
            val total = endpoint.contentLength.toLong()
            var received = 0L
            var lastEventAt = 0L
            endpoint.inputStream.use { input ->
                FileOutputStream(partial).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        received += read
                        val now = System.currentTimeMillis()
                        // Progress events are sent at most once per 200 ms. The first chunk always
                        // sends one, because lastEventAt starts at 0.
                        if (now - lastEventAt > 200L) {
                            lastEventAt = now
                            val event = JSObject()
                            event.put("received", received)
                            event.put("total", total)
                            notifyListeners("progress", event)
                        }
                    }
                }
            }
            // The final event is always sent, even if the last chunk was throttled. An unknown
            // total is reported as the byte count received.
            val finished = JSObject()
            finished.put("received", received)
            finished.put("total", if (total > 0) total else received)
            notifyListeners("progress", finished)

            // If the rename fails, copyTo is used instead and the part file is removed.
            if (!partial.renameTo(apk)) {
                partial.copyTo(apk, true)
                partial.delete()
            }
        } finally {
            // After a successful rename the part file no longer exists. After a failure it is
            // deleted here.
            endpoint.disconnect()
            if (partial.exists()) partial.delete()
        }
    }

    // Without permission to install packages, the settings screen for it is opened first.
    @PluginMethod
    fun install(call: PluginCall) {
        // install does not verify the archive again; it relies on download having deleted any file
        // that failed its checks.
        if (!apk.exists()) {
            call.resolve(JSObject().apply { put("result", "missing") })
            return
        }
        if (!canInstall()) {
            waitingPermission = true
            try {
                val intent =
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"),
                    )
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                // The call resolves at once with "permission". The later launch is reported only
                // through the "installReady" event from handleOnResume.
                call.resolve(JSObject().apply { put("result", "permission") })
            } catch (error: Exception) {
                // The flag is reset when settings cannot be opened, so a later resume does not
                // launch the installer.
                waitingPermission = false
                call.resolve(JSObject().apply { put("result", "error") })
            }
            return
        }
        call.resolve(JSObject().apply { put("result", if (launchInstaller()) "started" else "error") })
    }

    // When the user returns from the permission screen with the permission granted,
    // the installer is launched right away.
    public override fun handleOnResume() {
        super.handleOnResume()
        // If the permission is still denied, the flag stays set, so a later resume with permission
        // granted still launches the installer.
        if (!waitingPermission || !canInstall()) return
        waitingPermission = false
        if (apk.exists()) launchInstaller()
        // The event is sent whether or not the archive still exists or the launch succeeds.
        notifyListeners("installReady", JSObject())
    }

    private fun launchInstaller(): Boolean {
        return try {
            // getUriForFile throws when no FileProvider matches the "<package>.fileprovider"
            // authority, and the catch below turns that into false.
            val installIntent =
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(
                        FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.fileprovider",
                            apk,
                        ),
                        "application/vnd.android.package-archive",
                    )
                    .addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(installIntent)
            true
        } catch (error: Exception) {
            false
        }
    }

    /**
     * Before Android 8 there is no per-app install-source permission, so this is always true
     * there.
     */
    private fun canInstall(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()

    private fun archiveVersionCode(file: File): Long? {
        return try {
            val packageInfo =
                context.packageManager.getPackageArchiveInfo(
                    file.absolutePath,
                    0,
                )
            if (packageInfo == null || packageInfo.packageName != context.packageName) {
                return null
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From Android 9, longVersionCode includes the major version. Older releases give
                // only the int versionCode.
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        } catch (error: Exception) {
            null
        }
    }

    /**
     * The versions must match exactly. For example, an expected 7 and an archive of 8 give false,
     * even though both are above the floor.
     */
    private fun isValidArchive(file: File, expectedVersion: Int): Boolean {
        val actualVersion = archiveVersionCode(file)
        return actualVersion != null &&
            actualVersion == expectedVersion.toLong() &&
            actualVersion > FLOOR
    }

    private fun sha256Of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Two lowercase hex digits per byte give 64 characters, in the same form as the lowercased
        // digest that download compares it with.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private val directory: File
        get() = File(context.cacheDir, "updates").apply { mkdirs() }
    private val apk: File
        get() = File(directory, "app-update.apk")
}
