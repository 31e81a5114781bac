package g;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatDialog;

/**
 * An alert dialog: its controller lays out the title and the list when the dialog is created.
 */
public final class g_2 extends AppCompatDialog {
    public final f_2 g_3;

    public g_2(Context context, int theme) {
        super(context, i(context, theme));
        this.g_3 = new f_2(this);
    }

    /**
     * A theme resource id is kept; anything else gives the context's alertDialogTheme.
     */
    public static int i(Context context, int theme) {
        if (((theme >>> 24) & 0xff) >= 1) {
            return theme;
        }
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.alertDialogTheme, value, true);
        return value.resourceId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g_3.a();
    }
}
