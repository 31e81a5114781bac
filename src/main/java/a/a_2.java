package a;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * How a result is parsed from an activity's result code and data.
 */
public abstract class a_2 {

    public abstract Object B(Intent data, int resultCode);

    public static Parcelable t(String key, Bundle bundle) {
        return bundle.getParcelable(key);
    }
}
