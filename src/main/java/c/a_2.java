package c;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the result code and data returned by an activity.
 */
public final class a_2 implements Parcelable {

    /**
     * The result code this activity result was created with.
     */
    public final int b;

    /**
     * An {@link Intent} containing any resulting data from the operation or
     * <code>null</code> if there is no result data.
     */
    public final Intent c;

    /**
     * Create a new result with the given data.
     *
     * @param resultCode The result code returned by the activity.
     * @param data Any resulting data from the operation or <code>null</code> if
     *             there is no resulting data.
     */
    public a_2(Intent data, int resultCode) {
        // The constructor takes data before resultCode, the reverse of the field order.
        this.b = resultCode;
        this.c = data;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder();
        result.append("ActivityResult{resultCode=");

        // The two standard codes are printed by name and any other code as a number.
        switch (b) {
            case Activity.RESULT_CANCELED:
                result.append("RESULT_CANCELED");
                break;
            case Activity.RESULT_OK:
                result.append("RESULT_OK");
                break;
            default:
                result.append(b);
                break;
        }

        return result.append(", data=")
                .append(c)
                .append('}')
                .toString();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(b);
        // A 0/1 flag is written before the optional Intent so the reader knows whether one
        // follows. The reader has to consume the code, then the flag, then the Intent, in that
        // order.
        dest.writeInt(c == null ? 0 : 1);

        if (c != null) {
            c.writeToParcel(dest, flags);
        }
    }

    public static final Creator<a_2> CREATOR = new a1.a_2(6);
}
