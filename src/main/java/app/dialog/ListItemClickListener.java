/*
 * Passes a list's row clicks to the dialog's DialogInterface listener, using the params and
 * controller captured at construction.
 */
package app.dialog;

import android.view.View;
import android.widget.AdapterView;

/**
 * Passes an item click to the params' listener; the dialog closes unless it is single choice.
 */
public final class ListItemClickListener implements AdapterView.OnItemClickListener {
    public final AlertParams params;
    public final AlertController controller;

    public ListItemClickListener(AlertParams params, AlertController controller) {
        this.params = params;
        this.controller = controller;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // onClickListener must be set. The row position goes through as the which argument, and
        // the listener runs before any dismissal, so it still sees the open dialog.
        params.onClickListener.onClick(controller.dialog, position);
        if (!params.isSingleChoice) {
            controller.dialog.dismiss();
        }
    }
}
