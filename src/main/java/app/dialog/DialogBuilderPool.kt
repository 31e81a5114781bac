/*
 * Keeps one untyped storage slot and an int whose meaning depends on the constructor, and each
 * method assumes one of those shapes. Built with a max size, acquire and release run a
 * fixed-capacity last-in-first-out pool over an array, where size counts the filled slots. Built
 * from a Context, build turns the stored AlertParams and the theme held in size into an
 * AlertDialog, copying title, icon and list settings onto the dialog's controller. removePair
 * reads and deletes one SparseArray entry under the instance lock.
 */
package app.dialog

import android.content.Context
import android.util.Pair
import android.util.SparseArray
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ListAdapter
import android.widget.ListView

import java.io.Serializable

/**
 * storage holds a different type depending on the constructor used: an array for the pool, an
 * AlertParams for build(), a Serializable, or a SparseArray for removePair(). Each method casts it,
 * so only call the methods that match how the instance was made.
 */
open class DialogBuilderPool {
    @JvmField
    var storage: Any? = null
    /**
     * In pool mode, entries sit at indices 0 until size, and every slot from size upward is null.
     */
    @JvmField
    var size: Int = 0

    constructor()

    /**
     * Only positive sizes are accepted, and size stays 0, so a new pool starts empty.
     */
    constructor(maxPoolSize: Int) {
        if (maxPoolSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        } else {
            storage = arrayOfNulls<Any?>(maxPoolSize)
        }
    }

    /**
     * Pops the newest entry. With size 3 it returns pool[2], nulls that slot so the pool holds no
     * reference to it, and leaves size at 2. An empty pool returns null.
     */
    fun acquire(): Any? {
        val pool = storage as Array<Any?>
        return if (size > 0) {
            val instance: Any? = pool[size - 1]
            pool[size - 1] = null
            size--
            instance
        } else {
            null
        }
    }

    /**
     * Compares by identity against every filled slot first, so releasing the same object twice
     * throws. A full pool returns false and does not keep the instance.
     */
    fun release(instance: Any?): Boolean {
        val pool = storage as Array<Any?>

        for (i in 0 until size) {
            if (pool[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }

        if (size < pool.size) {
            pool[size] = instance
            size++
            return true
        } else {
            return false
        }
    }

    /**
     * Here size holds the resolved theme value passed to the AlertDialog constructor in build(), not
     * a count.
     */
    constructor(context: Context) {
        val theme = AlertDialog.resolveDialogTheme(context, 0)
        storage = AlertParams(ContextThemeWrapper(context, AlertDialog.resolveDialogTheme(context, theme)))
        size = theme
    }

    constructor(serializable: Serializable) {
        size = 0
        storage = serializable
    }

    /**
     * Needs the Context constructor, so that storage is AlertParams and size is the theme given to
     * AlertDialog.
     */
    fun build(): AlertDialog {
        val params: AlertParams = this.storage as AlertParams
        val dialog = AlertDialog(params.context, this.size)
        val controller = dialog.alert
        // When params.customTitleView is set, title and icon are never applied.
        if (params.customTitleView != null) {
            controller.customTitleView = params.customTitleView
        } else {
            if (params.title != null) {
                controller.title = params.title
                // The title is also written into titleView when that view already exists, and
                // iconView below is likewise made visible and updated.
                if (controller.titleView != null) {
                    controller.titleView!!.text = params.title
                }
            }

            if (params.icon != null) {
                controller.icon = params.icon
                if (controller.iconView != null) {
                    controller.iconView!!.visibility = View.VISIBLE
                    controller.iconView!!.setImageDrawable(params.icon)
                }
            }
        }

        var adapter: Any? = null
        if (params.adapter != null) {
            val listView: ListView = params.inflater.inflate(controller.listLayout, null) as ListView
            // params.isSingleChoice selects both the row layout and single-choice mode below.
            val layout: Int = if (params.isSingleChoice) controller.singleChoiceItemLayout else controller.listItemLayout
            adapter = params.adapter
            if (adapter == null) {
                adapter = CheckedItemAdapter(params.context, layout, android.R.id.text1, null as Array<CharSequence?>?)
            }

            controller.adapter = adapter as ListAdapter?
            controller.checkedItem = params.checkedItem
            if (params.onClickListener != null) {
                listView.onItemClickListener = ListItemClickListener(params, controller)
            }

            if (params.isSingleChoice) {
                listView.choiceMode = ListView.CHOICE_MODE_SINGLE
            }

            controller.listView = listView
        }

        // Every dialog from build can be cancelled, including by a touch outside, and has its
        // cancel and dismiss listeners cleared; only the key listener comes from params.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnCancelListener(null)
        dialog.setOnDismissListener(null)
        if (params.onKeyListener != null) {
            dialog.setOnKeyListener(params.onKeyListener)
        }

        return dialog
    }

    /**
     * Because it is synchronized on this instance, other synchronized callers never see the read
     * without the removal. A missing key returns null.
     */
    @Synchronized
    fun removePair(key: Int): Pair<*, *>? {
        val pairs: SparseArray<Pair<*, *>> = this.storage as SparseArray<Pair<*, *>>
        val result: Pair<*, *>? = pairs[key]
        pairs.remove(key)
        return result
    }
}
