package g;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.raldato.app.R;

/**
 * Lays out an alert dialog: the custom title, or the title and icon, above the list with its
 * checked item.
 */
public final class f_2 {
    public final g_2 b;
    public final int r = androidx.appcompat.R.layout.abc_select_dialog_material;
    public final int s = androidx.appcompat.R.layout.select_dialog_singlechoice_material;
    public final int t = androidx.appcompat.R.layout.select_dialog_item_material;
    public CharSequence d;
    public ListView e;
    public Drawable j;
    public ImageView k;
    public TextView l;
    public View n;
    public ListAdapter o;
    public int p = -1;

    public f_2(g_2 dialog) {
        this.b = dialog;
    }

    public final void a() {
        b.setContentView(R.layout.alert_dialog);
        ViewGroup titleTemplate = b.findViewById(R.id.title_template);
        if (n != null) {
            titleTemplate.removeAllViews();
            titleTemplate.addView(n);
        } else {
            l = b.findViewById(R.id.alertTitle);
            k = b.findViewById(android.R.id.icon);
            l.setText(d);
            if (j != null) {
                k.setVisibility(View.VISIBLE);
                k.setImageDrawable(j);
            }
        }
        if (e != null) {
            e.setAdapter(o);
            if (p > -1) {
                e.setItemChecked(p, true);
                e.setSelection(p);
            }
            ((ViewGroup) b.findViewById(R.id.contentPanel)).addView(e);
        }
    }
}
