package g;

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
public final class c_2 {
    public final Context a;
    public final LayoutInflater b;
    public Drawable c;
    public CharSequence d;
    public View e;
    public DialogInterface.OnKeyListener f;
    public ListAdapter g;
    public DialogInterface.OnClickListener h;
    public boolean i;
    public int j = -1;

    public c_2(Context context) {
        this.a = context;
        this.b = LayoutInflater.from(context);
    }
}
