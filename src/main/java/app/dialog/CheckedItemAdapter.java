/*
 * An ArrayAdapter over the item texts that inflates the given row layout and writes each text into
 * its textViewResourceId view.
 */
package app.dialog;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The list adapter of a dialog's items.
 */
public final class CheckedItemAdapter extends ArrayAdapter<CharSequence> {

    public CheckedItemAdapter(Context context, int resource, int textViewResourceId, CharSequence[] objects) {
        super(context, resource, textViewResourceId, objects);
    }
}
