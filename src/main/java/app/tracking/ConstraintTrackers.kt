package app.tracking

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse

import com.getcapacitor.f_2

import d1.w_2

import i1.m_2
import i1.o_2

import j1.d

import java.io.InputStream
import java.util.ArrayList

import k1.e_2

import l2.i_2

import o3.i0_2
import o3.n_2

import org.apache.cordova.engine.SystemWebViewEngine

/**
 * Quick way to check for constraints holistically.
 */
class ConstraintTrackers(@JvmField val trackers: ArrayList<*>) {
    /**
     * Tracker order is fixed here. The connectivity entry exists only on API 28 and later; older
     * versions supply null in its place.
     */
    constructor(trackers: f_2) : this(
        i_2.M(
            arrayOf<j1.e_2?>(
                d(trackers.b as e_2, 0),
                d(trackers.c as k1.a_2),
                d(trackers.e as e_2, 4),
                d(trackers.d as e_2, 2),
                d(trackers.d as e_2, 3),
                j1.g_2(trackers.d as e_2),
                j1.f_2(trackers.d as e_2),
                if (Build.VERSION.SDK_INT >= 28) {
                    i1.g_2((trackers.a as Context).getSystemService("connectivity") as ConnectivityManager)
                } else {
                    null
                },
            )
        )
    )

    /**
     * Check all constraints and collect unmet ones.
     */
    fun meetsConstraints(o: m1.o_2): Boolean {
        // Every tracker is checked rather than stopping at the first failure, so the log names all
        // blocking trackers.
        val unmetConstraints = ArrayList<j1.e_2>()

        trackers.forEach {
            if ((it as j1.e_2).b(o)) {
                unmetConstraints.add(it)
            }
        }

        if (unmetConstraints.isNotEmpty()) {
            w_2.e().a(o_2.a,
                "Work " + o.a + " constrained by " +
                    unmetConstraints.joinToString { tracker ->
                        tracker.javaClass.simpleName
                    })
        }

        // If empty, meets constraints.
        return unmetConstraints.isEmpty()
    }

    /**
     * Handlers are tried in list order and the first non-null response wins. A handler that throws
     * is logged, and the next one is tried.
     */
    fun interceptRequest(uri: Uri): WebResourceResponse? {
        for (handler in this.trackers) {
            val matcher = handler as b1.a_2
            val prefix = matcher.c
            // Only http(s) requests for the matcher's authority and path prefix are served;
            // plain http only when the matcher allows it.
            val scheme = uri.scheme!!
            val pathHandler: p3.e_2? =
                if (scheme == "http" && !matcher.a ||
                    scheme != "http" && scheme != "https" ||
                    uri.authority!! != matcher.b || !uri.path!!.startsWith(prefix)
                ) {
                    null
                } else {
                    matcher.d
                }
            if (pathHandler == null) {
                continue
            }

            // The prefix is treated as a regular expression here. For example, prefix "/app/" and
            // path "/app/main.js" become "main.js", which opens asset "www/main.js".
            var path = uri.path!!.replaceFirst(prefix.toRegex(), "")
            val assetHandler = pathHandler.a
            val engine: SystemWebViewEngine = pathHandler.b
            var handlerResponse: WebResourceResponse? = null
            try {
                val pluginManager: i0_2? = assetHandler.a.h
                if (pluginManager != null) {
                    val pluginPathHandlers = ArrayList<Any?>()
                    for (plugin in pluginManager.a.values as Collection<n_2?>) {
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
                // A request for the prefix itself is served as index.html.
                if (path.isEmpty()) {
                    path = "index.html"
                }
                val stream: InputStream = engine.a.context.assets.open("www/$path", 2)
                // Paths without an extension stay text/html. .js, .mjs and .wasm get fixed types;
                // others use MimeTypeMap, which may return null.
                var mimeType: String? = "text/html"
                val extension = MimeTypeMap.getFileExtensionFromUrl(path)
                if (extension != null) {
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
                e.printStackTrace()
                Log.e("SystemWebViewClient", e.message)
            }
            if (handlerResponse != null) {
                return handlerResponse
            }
        }

        return null
    }

    /**
     * Only trackers whose c(spec) is true contribute, each built from spec.j.
     */
    fun buildController(spec: m1.o_2): j3.f_2 {
        return j3.f_2(
            m_2(
                0,
                trackers.filter { (it as j1.e_2).c(spec) }
                    .map { (it as j1.e_2).a(spec.j) }
                    .toTypedArray()
            )
        )
    }
}
