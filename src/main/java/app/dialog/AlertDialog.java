/*
 * A dialog whose theme falls back to the context's alertDialogTheme and whose content is laid out
 * by the AlertController made in the constructor. onCreate lets the base dialog set up first and
 * then calls installContent.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatDialog;

/**
 * An alert dialog: its controller lays out the title and the list when the dialog is created.
 */
public final class AlertDialog extends AppCompatDialog {
    public final AlertController alert;

    public AlertDialog(Context context, int theme) {
        super(context, resolveDialogTheme(context, theme));
        this.alert = new AlertController(this);
    }

    /**
     * A theme resource id is kept; anything else gives the context's alertDialogTheme.
     */
    public static int resolveDialogTheme(Context context, int theme) {
        // Resource ids carry their package in the top byte, so any id with a non-zero top byte is
        // kept as given. A theme of 0 has top byte 0 and falls through to the attribute lookup.
        if (((theme >>> 24) & 0xff) >= 1) {
            return theme;
        }
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.alertDialogTheme, value, true);
        // If the theme has no alertDialogTheme attribute, resourceId stays 0.
        return value.resourceId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first so the AppCompat delegate is ready before installContent inflates the layout.
        super.onCreate(savedInstanceState);
        alert.installContent();
    }
}
