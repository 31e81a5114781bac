package g;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The list adapter of a dialog's items.
 */
public final class e_2 extends ArrayAdapter<CharSequence> {

    public e_2(Context context, int resource, int textViewResourceId, CharSequence[] objects) {
        super(context, resource, textViewResourceId, objects);
    }
}
