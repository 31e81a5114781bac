/*
 * Builds the dialog's content once the dialog is created. AlertDialog.onCreate calls
 * installContent, which inflates the alert layout and fills the title area with customTitleView or
 * with the title text and optional icon. It then attaches listView with its adapter and checked
 * row. The public fields are only read there, so a builder must set them before the dialog is
 * first shown.
 */
package app.dialog;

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
public final class AlertController {
    public final AlertDialog dialog;
    /**
     * Layout resources from appcompat for the list container, a single-choice row and a plain row,
     * fixed for every controller.
     */
    public final int listLayout = androidx.appcompat.R.layout.abc_select_dialog_material;
    public final int singleChoiceItemLayout = androidx.appcompat.R.layout.select_dialog_singlechoice_material;
    public final int listItemLayout = androidx.appcompat.R.layout.select_dialog_item_material;
    public CharSequence title;
    public ListView listView;
    public Drawable icon;
    public ImageView iconView;
    public TextView titleView;
    public View customTitleView;
    public ListAdapter adapter;
    /**
     * -1 means no row is checked; installContent checks a row only when the value is 0 or more.
     */
    public int checkedItem = -1;

    public AlertController(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public final void installContent() {
        // The content view has to be set first, because every findViewById below searches it.
        dialog.setContentView(R.layout.alert_dialog);
        ViewGroup titleTemplate = dialog.findViewById(R.id.title_template);
        if (customTitleView != null) {
            // A custom title replaces everything in the template, so alertTitle and the icon view
            // are never looked up and titleView and iconView keep their earlier values.
            titleTemplate.removeAllViews();
            titleTemplate.addView(customTitleView);
        } else {
            titleView = dialog.findViewById(R.id.alertTitle);
            iconView = dialog.findViewById(android.R.id.icon);
            titleView.setText(title);
            // Without an icon, the icon view keeps the visibility the layout gives it.
            if (icon != null) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageDrawable(icon);
            }
        }
        if (listView != null) {
            listView.setAdapter(adapter);
            // The adapter is set first so the checked position refers to its rows, and
            // setSelection scrolls to that row. For example, checkedItem 2 checks and shows the
            // third row.
            if (checkedItem > -1) {
                listView.setItemChecked(checkedItem, true);
                listView.setSelection(checkedItem);
            }
            ((ViewGroup) dialog.findViewById(R.id.contentPanel)).addView(listView);
        }
    }
}
