/*
 * Holds one untyped list and gives it two uses, each of which casts the elements it reads. Built
 * from Trackers, the list holds WorkManager constraint controllers: meetsConstraints polls each
 * one for a WorkSpec right now, and buildController merges their flows into one stream of
 * constraint states. interceptRequest reads the same list as PathMatcher entries and serves files
 * from the app's www asset folder for matching http(s) requests, returning null when no entry
 * yields a response. So only call the methods that match what the list holds.
 */
package app.tracking

import android.content.Context
import android.content.res.AssetManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse

import androidx.work.Logger
import androidx.work.impl.constraints.ConstraintsState
import androidx.work.impl.constraints.NetworkRequestConstraintController
import androidx.work.impl.constraints.controllers.BatteryChargingController
import androidx.work.impl.constraints.controllers.BatteryNotLowController
import androidx.work.impl.constraints.controllers.ConstraintController
import androidx.work.impl.constraints.controllers.NetworkConnectedController
import androidx.work.impl.constraints.controllers.NetworkMeteredController
import androidx.work.impl.constraints.controllers.NetworkNotRoamingController
import androidx.work.impl.constraints.controllers.NetworkUnmeteredController
import androidx.work.impl.constraints.controllers.StorageNotLowController
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.model.WorkSpec

import java.io.InputStream
import java.util.ArrayList

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

import org.apache.cordova.engine.SystemWebViewEngine

/**
 * Quick way to check for constraints holistically.
 */
class ConstraintTrackers(@JvmField val trackers: ArrayList<*>) {
    /**
     * listOfNotNull drops the entry below API 28, which leaves seven controllers there and eight
     * on newer systems. Four controllers share the one network state tracker.
     */
    constructor(trackers: Trackers) : this(
        ArrayList(listOfNotNull(
                BatteryChargingController(trackers.batteryChargingTracker),
                BatteryNotLowController(trackers.batteryNotLowTracker),
                StorageNotLowController(trackers.storageNotLowTracker),
                NetworkConnectedController(trackers.networkStateTracker),
                NetworkUnmeteredController(trackers.networkStateTracker),
                NetworkNotRoamingController(trackers.networkStateTracker),
                NetworkMeteredController(trackers.networkStateTracker),
                if (Build.VERSION.SDK_INT >= 28) {
                    NetworkRequestConstraintController(trackers.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                } else {
                    null
                },
        ))
    )

    /**
     * Check all constraints and collect unmet ones.
     */
    fun meetsConstraints(workSpec: WorkSpec): Boolean {
        // Every controller is checked rather than stopping at the first failure, so the debug line
        // names all unmet constraints.
        val unmetConstraints = ArrayList<ConstraintController>()

        trackers.forEach {
            // isCurrentlyConstrained returning true means this constraint is not met for the spec
            // right now.
            if ((it as ConstraintController).isCurrentlyConstrained(workSpec)) {
                unmetConstraints.add(it)
            }
        }

        if (unmetConstraints.isNotEmpty()) {
            // Logged only when at least one constraint is unmet, for example "Work <id>
            // constrained by BatteryNotLowController, NetworkConnectedController".
            Logger.get().debug(Logger.tagWithPrefix("WorkConstraintsTracker"),
                "Work " + workSpec.id + " constrained by " +
                    unmetConstraints.joinToString { tracker ->
                        tracker.javaClass.simpleName
                    })
        }

        // If empty, meets constraints.
        return unmetConstraints.isEmpty()
    }

    /**
     * Tries matchers in list order, and the first one that produces a response wins. A mismatch or
     * a failed asset open moves on to the next matcher.
     */
    fun interceptRequest(uri: Uri): WebResourceResponse? {
        for (handler in this.trackers) {
            val matcher = handler as PathMatcher
            val prefix = matcher.path
            // Only http(s) requests for the matcher's authority and path prefix are served;
            // plain http only when the matcher allows it.
            val scheme = uri.scheme!!
            val pathHandler: AssetPathHandler? =
                if (scheme == "http" && !matcher.httpEnabled ||
                    scheme != "http" && scheme != "https" ||
                    uri.authority!! != matcher.authority || !uri.path!!.startsWith(prefix)
                ) {
                    null
                } else {
                    matcher.handler
                }
            if (pathHandler == null) {
                continue
            }

            // The prefix is used as a regular expression, and only its first match is removed.
            // With prefix "/app/", "/app/css/a.css" becomes "css/a.css".
            var path = uri.path!!.replaceFirst(prefix.toRegex(), "")
            val assetHandler = pathHandler.client
            val engine: SystemWebViewEngine = pathHandler.engine
            var handlerResponse: WebResourceResponse? = null
            try {
                val pluginManager: PluginManager? = assetHandler.parentEngine.pluginManager
                if (pluginManager != null) {
                    val pluginPathHandlers = ArrayList<Any?>()
                    for (plugin in pluginManager.pluginMap.values) {
                        plugin?.getPathHandler()
                    }
                    val iterator = pluginPathHandlers.iterator()
                    if (iterator.hasNext()) {
                        if (iterator.next() == null) {
                            throw NullPointerException()
                        }
                        throw ClassCastException()
                    }
                }
                // A request for the prefix itself leaves an empty path, which is served as
                // index.html.
                if (path.isEmpty()) {
                    path = "index.html"
                }
                // A missing asset throws here. The catch below swallows the exception, so this
                // matcher gives no response.
                val stream: InputStream = engine.view.context.assets.open("www/$path", AssetManager.ACCESS_STREAMING)
                // text/html is kept when getFileExtensionFromUrl finds no extension in the path.
                var mimeType: String? = "text/html"
                val extension = MimeTypeMap.getFileExtensionFromUrl(path)
                if (!extension.isNullOrEmpty()) {
                    // JavaScript and wasm types are fixed by suffix. Other extensions are looked
                    // up in MimeTypeMap, which returns null for an unknown extension.
                    mimeType = if (path.endsWith(".js") || path.endsWith(".mjs")) {
                        "application/javascript"
                    } else if (path.endsWith(".wasm")) {
                        "application/wasm"
                    } else {
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                    }
                }
                handlerResponse = WebResourceResponse(mimeType, null, stream)
            } catch (e: Exception) {
                // Every exception is printed and logged but never rethrown, so the loop keeps
                // going.
                e.printStackTrace()
                Log.e("SystemWebViewClient", e.message ?: "")
            }
            if (handlerResponse != null) {
                return handlerResponse
            }
        }

        return null
    }

    /**
     * Only controllers whose hasConstraint(spec) is true contribute, each tracking spec.constraints.
     */
    fun buildController(spec: WorkSpec): Flow<ConstraintsState> {
        // The first state that is not met wins; repeats of the same state are dropped.
        return combine(
                trackers.filter { (it as ConstraintController).hasConstraint(spec) }
                    .map { (it as ConstraintController).track(spec.constraints) }
        ) { states -> states.firstOrNull { it != ConstraintsState.ConstraintsMet } ?: ConstraintsState.ConstraintsMet }
            .distinctUntilChanged()
    }
}
