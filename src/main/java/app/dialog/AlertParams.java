/*
 * Collects a dialog's settings before the dialog exists. A builder fills the public fields, and
 * ListItemClickListener later reads onClickListener and isSingleChoice on every click.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;

/**
 * What a dialog is built from: the themed context and its inflater, icon, title, custom title,
 * key listener, list adapter, item click listener, single choice and the checked item.
 */
public final class AlertParams {
    public final Context context;
    public final LayoutInflater inflater;
    public Drawable icon;
    public CharSequence title;
    public View customTitleView;
    public DialogInterface.OnKeyListener onKeyListener;
    public ListAdapter adapter;
    public DialogInterface.OnClickListener onClickListener;
    public boolean isSingleChoice;
    /**
     * -1 means nothing is checked.
     */
    public int checkedItem = -1;

    public AlertParams(Context context) {
        this.context = context;
        // The inflater comes from the same context, so the views it inflates use that context's
        // theme.
        this.inflater = LayoutInflater.from(context);
    }
}
