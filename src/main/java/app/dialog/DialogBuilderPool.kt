package app.dialog

import android.content.Context
import android.content.DialogInterface
import android.util.Pair
import android.util.SparseArray
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ListAdapter
import android.widget.ListView

import java.io.Serializable

/**
 * storage holds a different type depending on the constructor used: an array for the pool, a g.c_2
 * for build(), a Serializable, or a SparseArray for removePair(). Each method casts it, so only
 * call the methods that match how the instance was made.
 */
open class DialogBuilderPool {
    @JvmField
    var storage: Any? = null
    @JvmField
    var size: Int = 0

    constructor()

    /**
     * Only this constructor creates the array that acquire() and release() cast to.
     */
    constructor(maxPoolSize: Int) {
        if (maxPoolSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        } else {
            storage = arrayOfNulls<Any?>(maxPoolSize)
        }
    }

    /**
     * The pool is last-in first-out. The slot is cleared so the pool holds no reference to a
     * handed-out instance. Returns null when the pool is empty.
     */
    fun acquire(): Any? {
        val temp = storage as Array<Any?>
        return if (size > 0) {
            val lastPooledDialog = size
            val instance: Any? = temp[lastPooledDialog - 1]
            temp[lastPooledDialog - 1] = null
            size--
            instance
        } else {
            null
        }
    }

    /**
     * Duplicates are found by identity, scanning every pooled slot. Returns false when the pool is
     * full, and the instance is then not kept.
     */
    fun release(instance: Any?): Boolean {
        val temp = storage as Array<Any?>

        for (i in 0 until size) {
            if (temp[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }

        if (size < temp.size) {
            temp[size] = instance
            size++
            return true
        } else {
            return false
        }
    }

    /**
     * Here size holds the resolved theme value passed to the g.g_2 constructor in build(), not a
     * count.
     */
    constructor(context: Context) {
        val theme = g.g_2.i(context, 0)
        storage = g.c_2(ContextThemeWrapper(context, g.g_2.i(context, theme)))
        size = theme
    }

    constructor(serializable: Serializable) {
        size = 0
        storage = serializable
    }

    fun build(): g.g_2 {
        val params: g.c_2 = this.storage as g.c_2
        val dialog = g.g_2(params.a, this.size)
        val controller = dialog.g_3
        // When params.e is set, d and c are never applied.
        if (params.e != null) {
            controller.n = params.e
        } else {
            if (params.d != null) {
                controller.d = params.d
                if (controller.l != null) {
                    controller.l!!.text = params.d
                }
            }

            if (params.c != null) {
                controller.j = params.c
                if (controller.k != null) {
                    controller.k!!.visibility = View.VISIBLE
                    controller.k!!.setImageDrawable(params.c)
                }
            }
        }

        var adapter: Any? = null
        if (params.g != null) {
            val listView: ListView = params.b.inflate(controller.r, null) as ListView
            // params.i selects both the row layout and single-choice mode below.
            val layout: Int = if (params.i) controller.s else controller.t
            adapter = params.g
            if (adapter == null) {
                adapter = g.e_2(params.a, layout, 16908308, null as Array<CharSequence?>?)
            }

            controller.o = adapter as ListAdapter?
            controller.p = params.j
            if (params.h != null) {
                listView.onItemClickListener = g.b_2(params, controller)
            }

            if (params.i) {
                listView.choiceMode = ListView.CHOICE_MODE_SINGLE
            }

            controller.e = listView
        }

        // Cancel and dismiss listeners are cleared on every build. Only the key listener is taken
        // from params.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnCancelListener(null)
        dialog.setOnDismissListener(null as DialogInterface.OnDismissListener?)
        if (params.f != null) {
            dialog.setOnKeyListener(params.f)
        }

        return dialog
    }

    /**
     * Reading and removing under one lock means two callers can never both get the same pair. A
     * missing key yields null.
     */
    @Synchronized
    fun removePair(key: Int): Pair<*, *>? {
        val pairs: SparseArray<Pair<*, *>> = this.storage as SparseArray<Pair<*, *>>
        val result: Pair<*, *>? = pairs[key]
        pairs.remove(key)
        return result
    }
}
