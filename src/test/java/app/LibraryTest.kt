/*
 * Robolectric tests that drive the bundled library classes through their public calls. They cover
 * parcelling of activity results and intent-sender requests, and results held until a lifecycle
 * owner starts. They also cover a fixed-size pool, the alert dialog built from AlertParams,
 * one-shot removal from a SparseArray store, WorkManager constraints against battery broadcasts,
 * and web assets served for matching URLs. Each test builds its own objects; only the application
 * context is shared.
 */
package app

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.BatteryManager
import android.os.Binder
import android.os.Parcel
import android.util.Pair
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.work.Constraints
import androidx.work.impl.constraints.ConstraintsState
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.dialog.AlertParams
import app.dialog.DialogBuilderPool
import app.result.ActivityResult
import app.result.ActivityResultRegistry
import app.result.IntentSenderRequest
import app.tracking.AssetPathHandler
import app.tracking.ConstraintTrackers
import app.tracking.PathMatcher
import app.tracking.PluginManager
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.CordovaPreferences
import org.apache.cordova.engine.SystemWebViewEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The bundled library pieces, used as a caller uses them. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun resultsAndRequestsComeBackFromAParcel() {
        val parcel = Parcel.obtain()
        val sender = IntentSender(Binder())
        // Three objects go into one parcel back to back and must be read back below in the same
        // order; the second checks that a null data intent survives the round trip.
        ActivityResult(Intent("pick").putExtra("n", 3), Activity.RESULT_OK).writeToParcel(parcel, 0)
        ActivityResult(null, 7).writeToParcel(parcel, 0)
        IntentSenderRequest(sender, null, 1, 2).writeToParcel(parcel, 0)
        // Rewinds to the start; without it reading would begin after the last write.
        parcel.setDataPosition(0)
        val result = ActivityResult.CREATOR.createFromParcel(parcel)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(3, result.data.getIntExtra("n", 0))
        val empty = ActivityResult.CREATOR.createFromParcel(parcel)
        assertEquals(7, empty.resultCode)
        assertNull(empty.data)
        val request = IntentSenderRequest.CREATOR.createFromParcel(parcel)
        assertEquals(sender, request.intentSender)
        assertNull(request.fillInIntent)
        assertEquals(listOf(1, 2), listOf(request.flagsMask, request.flagsValues))
    }

    @Test
    fun aResultWaitsForItsOwnerToStart() {
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override val lifecycle: Lifecycle get() = registry
        }
        val results = ActivityResultRegistry()
        val got = mutableListOf<Any?>()
        val contract = object : ActivityResultContract<Unit, Any>() {
            override fun createIntent(context: Context, input: Unit) = Intent()
            override fun parseResult(resultCode: Int, intent: Intent?): Any = "code $resultCode"
        }
        results.register("pick", owner, contract) { got.add(it) }
        owner.registry.currentState = Lifecycle.State.CREATED
        results.dispatchResult("pick", Activity.RESULT_OK, null)
        results.dispatchResult("pick", "parsed")
        // Nothing is delivered while the owner is only CREATED; both results wait.
        assertEquals(listOf<Any>(), got)
        owner.registry.currentState = Lifecycle.State.STARTED
        // On STARTED the held results arrive, the already parsed one before the raw one, which the
        // contract turns into "code -1" because RESULT_OK is -1.
        assertEquals(listOf("parsed", "code -1"), got)
        // While started a result goes straight through; after dropping back to CREATED, result 6
        // is held again until RESUMED.
        results.dispatchResult("pick", 5, null)
        owner.registry.currentState = Lifecycle.State.CREATED
        results.dispatchResult("pick", 6, null)
        assertEquals(listOf("parsed", "code -1", "code 5"), got)
        owner.registry.currentState = Lifecycle.State.RESUMED
        assertEquals(listOf("parsed", "code -1", "code 5", "code 6"), got)
        // Destroying the owner removes the key's callback and the registry's lifecycle observer.
        owner.registry.currentState = Lifecycle.State.DESTROYED
        assertTrue(results.keyToCallback.isEmpty())
        assertEquals(0, owner.registry.observerCount)
    }

    @Test
    fun thePoolHandsOutTheLastReleasedAndRefusesDuplicates() {
        // Capacity 2: a third release is refused with false, releasing an object already pooled
        // throws IllegalStateException, and acquire returns the most recently released first, then
        // null when empty.
        val pool = DialogBuilderPool(2)
        val first = Any()
        val second = Any()
        assertNull(pool.acquire())
        assertTrue(pool.release(first))
        assertTrue(pool.release(second))
        assertFalse("full", pool.release(Any()))
        assertThrows(IllegalStateException::class.java) { pool.release(first) }
        assertSame(second, pool.acquire())
        assertSame(first, pool.acquire())
        assertNull(pool.acquire())
    }

    @Test
    fun aBuiltDialogShowsItsTitleAndListAndPassesClicksOn() {
        // setup takes the activity through create, start and resume, so it can host a shown
        // dialog.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val builder = DialogBuilderPool(activity)
        val params = builder.storage as AlertParams
        var clicked = -1
        params.title = "Escolha"
        params.icon = ColorDrawable(0xff2e7d32.toInt())
        params.adapter = ArrayAdapter(params.context, android.R.layout.simple_list_item_1, arrayOf("A", "B", "C"))
        params.onClickListener = DialogInterface.OnClickListener { _, which -> clicked = which }
        // A key listener returning true consumes every key, which dispatchKeyEvent confirms below.
        params.onKeyListener = DialogInterface.OnKeyListener { _, _, _ -> true }
        val dialog = builder.build()
        dialog.show()
        assertEquals("Escolha", dialog.alert.titleView!!.text.toString())
        assertEquals(View.VISIBLE, dialog.alert.iconView!!.visibility)
        assertEquals(3, dialog.alert.listView!!.adapter.count)
        assertTrue(dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
        // In a plain list a click reports its position to the listener and dismisses the dialog.
        dialog.alert.listView!!.performItemClick(null, 1, 1)
        assertEquals(1, clicked)
        assertFalse(dialog.isShowing)

        // The same params are reused for a second build: the custom title view leaves the standard
        // titleView null and becomes the first child of title_template.
        params.customTitleView = TextView(activity).apply { text = "Própria" }
        params.isSingleChoice = true
        // checkedItem 2 shows as the list's checked position; in single-choice mode a click
        // reports its position but the dialog stays showing.
        params.checkedItem = 2
        val single = builder.build()
        single.show()
        assertNull(single.alert.titleView)
        assertSame(single.alert.customTitleView, single.findViewById<ViewGroup>(br.com.raldato.app.R.id.title_template)!!.getChildAt(0))
        assertEquals(2, single.alert.listView!!.checkedItemPosition)
        single.alert.listView!!.performItemClick(null, 0, 0)
        assertEquals(0, clicked)
        assertTrue("single choice stays open", single.isShowing)
    }

    @Test
    fun removePairGivesAPairOnce() {
        val pairs = SparseArray<Pair<*, *>>()
        pairs.put(3, Pair("a", 1))
        // storage is replaced with the SparseArray: the first removePair returns and removes the
        // pair at key 3, the second finds nothing.
        val store = DialogBuilderPool().apply { storage = pairs }
        assertEquals(Pair("a", 1), store.removePair(3))
        assertNull(store.removePair(3))
    }

    @Test
    fun constraintsFollowTheDevicesState() {
        val trackers = ConstraintTrackers(Trackers(context, WorkManagerTaskExecutor(Executors.newSingleThreadExecutor())))
        val charging = WorkSpec("charging", "Worker").apply { constraints = Constraints.Builder().setRequiresCharging(true).build() }
        val plain = WorkSpec("plain", "Worker")
        // While discharging, a spec with no constraints is met, the charging one is not, and the
        // controller's first emitted state is ConstraintsNotMet.
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING))
        assertTrue(trackers.meetsConstraints(plain))
        assertFalse(trackers.meetsConstraints(charging))
        assertTrue(runBlocking { trackers.buildController(charging).first() } is ConstraintsState.ConstraintsNotMet)
        // Once a charging broadcast replaces the sticky one, both the direct check and the flow's
        // first value report the constraint met.
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        assertTrue(trackers.meetsConstraints(charging))
        assertEquals(ConstraintsState.ConstraintsMet, runBlocking { trackers.buildController(charging).first() })
    }

    @Test
    fun webAssetsAreServedForMatchingRequests() {
        val engine = SystemWebViewEngine(context, CordovaPreferences())
        val pluginManager = PluginManager(mapOf("plugin" to CordovaPlugin()))
        val handler = AssetPathHandler(AssetPathHandler.Client(AssetPathHandler.Engine(pluginManager)), engine)
        // Serves host app.local under /app/ through the handler: /app/ yields the index page as
        // text/html and main.js application/javascript, while another host, plain http or another
        // path gives null.
        val assets = ConstraintTrackers(arrayListOf(PathMatcher(false, "app.local", "/app/", handler)))
        val index = assets.interceptRequest(Uri.parse("https://app.local/app/"))!!
        assertEquals("text/html", index.mimeType)
        assertEquals("<html><body>Valore</body></html>\n", index.data.reader().readText())
        assertEquals("application/javascript", assets.interceptRequest(Uri.parse("https://app.local/app/main.js"))!!.mimeType)
        assertNull(assets.interceptRequest(Uri.parse("https://other.local/app/")))
        assertNull(assets.interceptRequest(Uri.parse("http://app.local/app/")))
        assertNull(assets.interceptRequest(Uri.parse("https://app.local/other/")))
    }
}
