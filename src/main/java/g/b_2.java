package g;

import android.view.View;
import android.widget.AdapterView;

/**
 * Passes an item click to the params' listener; the dialog closes unless it is single choice.
 */
public final class b_2 implements AdapterView.OnItemClickListener {
    public final c_2 a;
    public final f_2 b;

    public b_2(c_2 params, f_2 controller) {
        this.a = params;
        this.b = controller;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        a.h.onClick(b.b, position);
        if (!a.i) {
            b.b.dismiss();
        }
    }
}
